package biz.alvavan.universalplayer.media.live

/** Request para reprodução catch-up de um programa de um canal. */
data class CatchupPlaybackRequest(
    val accessId: Long,
    val channelId: String,
    val programStartEpoch: Long,
    val programEndEpoch: Long,
    val mode: TvPlaybackMode
)
