/*
 * Follows one session's play intent: how long the current pause has lasted, how long the last one
 * lasted, the time since the last resume and how many resumes there were. The first play intent
 * is the start, not a resume.
 */
package biz.alvavan.universalplayer.media.player

internal class PlaybackPauseTrace {
    private var pausedAt: Long? = null
    private var resumedAt: Long? = null
    private var lastPause: Long? = null
    private var resumes = 0

    fun playIntent(playing: Boolean) {
        val now = elapsedMillis()
        if (!playing) {
            if (pausedAt == null) pausedAt = now
            return
        }
        val paused = pausedAt ?: return
        pausedAt = null
        lastPause = now - paused
        resumedAt = now
        resumes += 1
    }

    fun fields(): Map<String, Any?> {
        val now = elapsedMillis()
        return mapOf(
            "pause_duration_ms" to pausedAt?.let { now - it },
            "last_pause_duration_ms" to lastPause,
            "elapsed_since_resume_ms" to resumedAt?.let { now - it },
            "resume_count" to resumes,
        )
    }

    private fun elapsedMillis(): Long = System.nanoTime() / 1_000_000L
}
