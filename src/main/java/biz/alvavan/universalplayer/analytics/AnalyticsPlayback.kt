/*
 * Snapshot of one playback, with its Ms timing counters plus an optional first-frame time and end
 * reason, and toString hides every field.
 */
package biz.alvavan.universalplayer.analytics

data class AnalyticsPlayback(
    val content: AnalyticsContent,
    val uuid: String,
    val state: AnalyticsPlaybackState,
    val elapsedMs: Long,
    val playedMs: Long,
    val bufferedMs: Long,
    val pausedMs: Long,
    val firstFrameMs: Long? = null,
    val endReason: String? = null,
) {
    override fun toString(): String = "AnalyticsPlayback([redacted])"
}
