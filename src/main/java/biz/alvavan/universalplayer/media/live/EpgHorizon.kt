package biz.alvavan.universalplayer.media.live

import java.time.Instant

/** Horizonte disponível da fonte: quantidade de eventos e seus limites. */
data class EpgHorizon(
    val eventsCount: Int,
    val earliest: Instant?,
    val latest: Instant?
)
