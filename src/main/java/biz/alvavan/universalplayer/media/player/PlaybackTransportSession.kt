/*
 * Tracks one playback session's transport connections and reports correlated diagnostic events.
 * connection() hands out increasing ids, and eof(), opened() and closed() take such an id. Every
 * event carries the session id, start time, stop reason and pause trace fields. All public methods
 * synchronise on the instance, so callbacks from different threads see consistent counters and
 * flags.
 */
package biz.alvavan.universalplayer.media.player

import biz.alvavan.universalplayer.media.live.PlaybackContext
import java.util.UUID

internal class PlaybackTransportSession(
    private val context: PlaybackContext?,
    private val diagnostics: LivePlaybackDiagnostics,
    private val now: () -> Long = System::currentTimeMillis,
    private val id: String = UUID.randomUUID().toString(),
    private val pauseTrace: PlaybackPauseTrace = PlaybackPauseTrace(),
) {
    private val discardedCallbacks = linkedSetOf<String>()
    /**
     * Zero means no connection has been opened yet; correlation() reports it as null.
     */
    private var connection = 0L
    private var latestEndOfStream = false
    private var latestIncompleteEndOfStream = false
    private val startedAt = now()
    private var disconnectedAt: Long? = null
    private var reason = "normal_close"

    /**
     * Each new connection clears the end-of-stream flags left by the previous one; the first call
     * returns 1.
     */
    @Synchronized fun connection(): Long {
        latestEndOfStream = false
        latestIncompleteEndOfStream = false
        connection += 1
        return connection
    }

    @Synchronized fun eof(connection: Long, incomplete: Boolean) {
        // End-of-stream from a superseded connection is dropped so it cannot mark the newer one as
        // finished.
        if (connection != this.connection) return
        latestEndOfStream = true
        latestIncompleteEndOfStream = incomplete
    }

    @Synchronized fun playIntent(playing: Boolean) {
        pauseTrace.playIntent(playing)
    }

    @Synchronized fun correlation(connection: Long? = null): Map<String, Any?> =
        fields() + pauseTrace.fields() + mapOf("connection_id" to (connection ?: this.connection).takeIf { it > 0 })

    @Synchronized fun playerFields(): Map<String, Any?> = correlation() + mapOf(
        "source_eof" to latestEndOfStream,
        "source_eof_incomplete" to latestIncompleteEndOfStream,
    )

    @Synchronized fun staleCallback(kind: String) {
        // Only known kinds are reported, and each kind only once per session, because add()
        // returns false for a repeat.
        if (kind in CALLBACKS && discardedCallbacks.add(kind)) {
            emit("stale_callback_ignored", correlation() + mapOf("callback_kind" to kind))
        }
    }

    @Synchronized fun stopRequested(value: String) {
        // Only the first stop request counts; later ones keep its time and reason and emit
        // nothing.
        if (disconnectedAt != null) return
        disconnectedAt = now()
        reason = value
        emit("playback_stop_requested", correlation())
    }

    @Synchronized fun opened(connection: Long) {
        emit("transport_open", correlation(connection))
    }

    @Synchronized fun closed(connection: Long, bytes: Long, succeeded: Boolean) {
        val baseFields = correlation(connection) + mapOf(
            "bytes_forwarded" to bytes,
            "close_succeeded" to succeeded,
            "close_finished_at" to now(),
        )
        emit(
            "transport_close",
            if (succeeded) {
                baseFields + mapOf("upstream_closed_at" to now())
            } else {
                baseFields
            },
        )
    }

    private fun fields(): Map<String, Any?> = mapOf(
        "playback_session_id" to id,
        "started_at" to startedAt,
        "client_disconnected_at" to disconnectedAt,
        "reason" to reason,
    )

    private fun emit(event: String, fields: Map<String, Any?>) {
        // Nothing is sent when diagnostics are off, and a failing emit is swallowed so it cannot
        // break playback.
        if (diagnostics.enabled) runCatching { diagnostics.emit(context, event, fields) }
    }

    companion object {
        private val CALLBACKS = setOf("state", "playing", "intent", "seek", "timeline", "tracks", "error", "prepare")
    }
}
