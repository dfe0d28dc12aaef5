package biz.alvavan.universalplayer.media.epg

import java.time.Instant

/** The full guide [canvas] and the start of its visible page. */
internal data class GuideViewportState(
    val canvas: EpgWindow,
    val visibleStart: Instant,
)
