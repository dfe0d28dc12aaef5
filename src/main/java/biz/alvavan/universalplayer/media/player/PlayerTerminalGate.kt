/*
 * Decides when an error or ended status may be emitted. An active publish returns it at once and
 * drops anything deferred, while an inactive publish stores it for resume to return later. Any
 * other status fails the require with IllegalArgumentException.
 */
package biz.alvavan.universalplayer.media.player

import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus

/** Holds back an error/end terminal while the surface is not active. */
internal class PlayerTerminalGate<T> {
    private var pending: Pair<T, MediaPlaybackStatus>? = null

    fun publish(
        source: T,
        status: MediaPlaybackStatus,
        active: Boolean,
    ): Pair<T, MediaPlaybackStatus>? {
        require(status == MediaPlaybackStatus.ERROR || status == MediaPlaybackStatus.ENDED)
        val terminal = source to status
        if (active) pending = null
        return if (active) terminal else {
            // Only the first deferred terminal is kept: ERROR then ENDED while inactive leaves
            // ERROR pending.
            if (pending == null) pending = terminal
            null
        }
    }

    /** Consumes a deferred terminal for the caller to re-emit exactly once. */
    fun resume(): Pair<T, MediaPlaybackStatus>? = pending.also { pending = null }

    /** Drops any deferred terminal. */
    fun clear() {
        pending = null
    }
}
