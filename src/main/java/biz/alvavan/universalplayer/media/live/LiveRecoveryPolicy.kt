/*
 * Chooses when a known-live stream gets recovery attempts and the delay before each.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus

internal object LiveRecoveryPolicy {
    const val STABLE_PLAYBACK_MS: Long = 120_000
    private val delays = longArrayOf(0, 1_000, 2_000)

    fun applies(knownLive: Boolean, status: MediaPlaybackStatus, recovering: Boolean): Boolean {
        return knownLive && (status == MediaPlaybackStatus.ENDED ||
            (recovering && status == MediaPlaybackStatus.ERROR))
    }

    /**
     * Attempts 0, 1 and 2 wait 0, 1000 and 2000 ms; attempt 3 and later get null.
     */
    fun delayForNextAttempt(attempts: Int): Long? = delays.getOrNull(attempts)
}
