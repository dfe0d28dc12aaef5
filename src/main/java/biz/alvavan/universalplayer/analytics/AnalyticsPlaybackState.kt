/*
 * Playback states, each carrying the lowercase string used for it on the wire.
 */
package biz.alvavan.universalplayer.analytics

enum class AnalyticsPlaybackState(val wire: String) {
    STARTING("starting"),
    PLAYING("playing"),
    BUFFERING("buffering"),
    PAUSED("paused"),
    ENDED("ended"),
    FAILED("failed");

    /**
     * True only for ENDED and FAILED.
     */
    val terminal: Boolean get() = this == ENDED || this == FAILED
}
