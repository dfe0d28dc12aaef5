/*
 * Remembers whether the player host is active and whether playback should resume when it becomes
 * active again.
 */
package biz.alvavan.universalplayer.media.player

class PlayerHostPolicy {
    var active = false
        private set
    private var resumePlaying = false

    fun setActive(value: Boolean, playIntent: Boolean): Boolean {
        if (active == value) return false
        if (!value) {
            resumePlaying = playIntent
            active = false
            return false
        }
        active = true
        // Deactivating while playing and then reactivating returns true once; resetting the flag
        // prevents a repeat resume.
        return resumePlaying.also { resumePlaying = false }
    }

    fun autoplayNewSource(): Boolean = active

    fun keepAwake(isPlaying: Boolean): Boolean = active && isPlaying

    fun pipelineStopped() {
        resumePlaying = false
    }
}
