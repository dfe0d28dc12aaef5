/*
 * Turns sampled player flags and lifecycle calls into playback states sent to an analytics sink.
 * `begin` attaches only for non-null content, and `stop` detaches it; every other call does
 * nothing while detached. After `terminal`, samples are dropped until the player reports playing.
 * Sink exceptions are swallowed so they never reach the player.
 */
package biz.alvavan.universalplayer.analytics

/** Maps coarse player state to analytics playback states. */
internal class AnalyticsPlayerObservation(
    private val sink: AnalyticsPlaybackObserver
) {
    private var attached = false
    private var content: AnalyticsContent? = null
    private var terminal = false

    fun begin(content: AnalyticsContent?) {
        this.content = content
        attached = content != null
        terminal = false
        // The source is reported even when content is null, before the attachment check.
        safely { sink.source(content) }
        if (attached) safely { sink.state(AnalyticsPlaybackState.STARTING) }
    }

    fun sample(
        isPlaying: Boolean,
        buffering: Boolean,
        ready: Boolean,
        playWhenReady: Boolean
    ) {
        if (!attached) return
        // Once ended or failed, non-playing samples would overwrite that final state, so they are
        // ignored.
        if (terminal) {
            if (!isPlaying) return
            terminal = false // playing again after a terminal state restarts.
        }
        safely { sink.source(content) }
        safely {
            sink.state(
                when {
                    isPlaying -> AnalyticsPlaybackState.PLAYING
                    // This must come before the buffering case: buffering=true with
                    // playWhenReady=false reports PAUSED, not BUFFERING.
                    !playWhenReady && (ready || buffering) -> AnalyticsPlaybackState.PAUSED
                    buffering -> AnalyticsPlaybackState.BUFFERING
                    ready -> AnalyticsPlaybackState.PAUSED
                    else -> AnalyticsPlaybackState.STARTING
                }
            )
        }
    }

    fun firstFrame() {
        if (attached) safely(sink::firstFrame)
    }

    fun recovering() {
        if (attached) safely { sink.state(AnalyticsPlaybackState.BUFFERING) }
    }

    /** While loading and recovering, stays in recovery; otherwise stops. */
    fun sourceUnavailable(loading: Boolean, recovering: Boolean) {
        // Example: loading=true with recovering=false stops with "content_change", and
        // loading=false stops with "user_stop".
        if (loading && recovering) recovering() else stop(
            if (loading) "content_change" else "user_stop"
        )
    }

    fun error(code: String) {
        if (!attached) return
        safely { sink.error(code) }
        recovering() // later samples settle the state.
    }

    fun terminal(failed: Boolean) {
        terminal = true
        if (attached) safely {
            sink.state(
                if (failed) AnalyticsPlaybackState.FAILED
                else AnalyticsPlaybackState.ENDED
            )
        }
    }

    fun stop(reason: String = "user_stop") {
        if (attached) safely { sink.stop(reason) }
        attached = false
        content = null
        terminal = false
    }

    /**
     * Only Exception is caught, so an Error thrown by the sink still propagates.
     */
    private inline fun safely(action: () -> Unit) {
        try {
            action()
        } catch (_: Exception) {
            // Sink failures are ignored.
        }
    }
}
