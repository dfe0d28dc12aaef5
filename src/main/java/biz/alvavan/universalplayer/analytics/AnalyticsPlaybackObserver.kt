/*
 * Callbacks that report playback events: source changes, which may throw NoSuchAlgorithmException,
 * state changes, the first frame, errors and stop.
 */
package biz.alvavan.universalplayer.analytics

import java.security.NoSuchAlgorithmException

interface AnalyticsPlaybackObserver {
    @Throws(NoSuchAlgorithmException::class)
    fun source(content: AnalyticsContent?)
    fun state(state: AnalyticsPlaybackState)
    fun firstFrame()
    fun error(code: String)
    fun stop(reason: String)

    companion object {
        // No-op observer whose methods ignore their arguments, for places where no reporting is
        // wanted.
        val NONE = object : AnalyticsPlaybackObserver {
            override fun source(content: AnalyticsContent?) {}
            override fun state(state: AnalyticsPlaybackState) {}
            override fun firstFrame() {}
            override fun error(code: String) {}
            override fun stop(reason: String) {}
        }
    }
}
