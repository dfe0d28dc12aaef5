package biz.alvavan.universalplayer.media.player

import androidx.media3.common.Player
import biz.alvavan.universalplayer.media.live.TvPlaybackMode

/** Renderer-independent player-surface policies. */
object PlayerSurfacePolicy {
    /** Seeking is allowed for known non-live content, or for catch-up outside a TV playback mode. */
    fun allowSeeking(
        knownLive: Boolean?,
        catchup: Boolean,
        tvMode: TvPlaybackMode? = null,
    ): Boolean = knownLive == false || catchup && tvMode == null

    /** Only known non-live content keeps its timeline after it has ended. */
    fun retainEndedTimeline(knownLive: Boolean?): Boolean = knownLive == false

    /** Cloud progress applies only to known non-live content in LIVE TV mode. */
    fun allowCloudProgress(
        knownLive: Boolean?,
        tvMode: TvPlaybackMode?,
    ): Boolean = knownLive == false && tvMode == TvPlaybackMode.LIVE

    /** Play intent survives buffering and ready states, but not an error. */
    fun retainPlayIntent(
        playWhenReady: Boolean,
        playbackState: Int,
        hasError: Boolean,
    ): Boolean = playWhenReady && !hasError &&
        (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY)
}
