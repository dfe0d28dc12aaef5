/*
 * Metadata of a resolved stream: protocol, channel, live flag, mode, start offset and resolution
 * time.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol

data class PlaybackContext(
    val protocol: MediaProtocol,
    val channelId: String,
    val knownLive: Boolean = true,
    val resolvedAtElapsedMs: Long,
    val tvMode: TvPlaybackMode = TvPlaybackMode.LIVE,
    val initialOffsetSeconds: Long = 0
)
