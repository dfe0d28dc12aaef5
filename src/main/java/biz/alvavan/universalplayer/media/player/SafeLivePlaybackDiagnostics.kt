/*
 * Turns playback diagnostic events into small JSON records and passes each one to the sink. A
 * record is written only for event names in EVENTS, and only fields in the allow-list whose values
 * pass a type or range check are kept. emit is synchronized and shares a per-second window
 * (second, records) with every caller, which caps output at 100 records per monotonic second. A
 * non-null context adds protocol, known_live and a numeric channel id. Payloads over 3,500 UTF-8
 * bytes are dropped without being counted, and any exception is swallowed.
 */
package biz.alvavan.universalplayer.media.player

import biz.alvavan.universalplayer.media.live.PlaybackContext
import org.json.JSONObject
import java.util.Locale

/** Hard-limited local debug sink; it refuses any field outside the diagnostic allow-list. */
internal class SafeLivePlaybackDiagnostics(private val sink: (String) -> Unit) :
    LivePlaybackDiagnostics {
    override val enabled: Boolean = true
    /**
     * Starts at Long.MIN_VALUE, which nanoTime divided by 1e9 can never equal, so the first emit
     * always opens a fresh window.
     */
    private var second = Long.MIN_VALUE
    /**
     * Counts records passed to the sink in the current second; it is bumped only after the size
     * check, so dropped payloads use no quota.
     */
    private var records = 0

    @Synchronized
    override fun emit(context: PlaybackContext?, event: String, fields: Map<String, Any?>) {
        try {
            if (event !in EVENTS) return
            // nanoTime is monotonic, so the window ignores wall-clock changes; for example
            // 2_500_000_000 ns falls in second 2.
            val currentSecond = System.nanoTime() / 1_000_000_000L
            if (currentSecond != second) {
                second = currentSecond
                records = 0
            }
            // The 101st call within the same second returns here, before any payload is built.
            if (records >= 100) return
            val payload = JSONObject()
                .put("schema", 1)
                .put("time_ms", System.currentTimeMillis())
                .put("event", event)
            // With a null context the record holds only schema, time, event and the accepted
            // fields.
            context?.let {
                payload.put("protocol", it.protocol.name.lowercase(Locale.ROOT))
                payload.put("known_live", it.knownLive)
                // Only 1 to 20 digits pass; "12345" is written, while "ch-1" or an empty id is
                // left out.
                if (CHANNEL_ID_RE.matches(it.channelId)) payload.put("channel_id", it.channelId)
            }
            // The loop walks the allow-list, not the caller's map, so unknown keys are never read;
            // an absent key yields null and is skipped.
            for (key in FIELD_KEYS) {
                val value = fields[key]
                // The first matching branch wins; a boolean key with a non-Boolean value matches
                // no branch and reaches else, so it is dropped.
                val accepted: Any? = when {
                    key in BOOLEANS && value is Boolean -> value
                    // Only whole integer types pass, and negatives are dropped: -1 yields null,
                    // and 5.0 or "5" is rejected by integral.
                    key in NONNEGATIVE -> integral(value)?.takeIf { it >= 0 }
                    key == "http_status" ->
                        integral(value)?.takeIf { it in 100..599 }
                    key == "playback_error_code" ->
                        integral(value)?.takeIf { it in 0..9_999 }
                    key == "hls_playlist_type" ->
                        integral(value)?.takeIf { it in 0..2 }
                    key == "source_host" -> (value as? String)?.let {
                        // The value validatedHost returns is stored; if it returns null, the field
                        // is omitted.
                        LivePlaybackDiagnostics.validatedHost(it)
                    }
                    // The pattern is compiled on each call and accepts only the lowercase hex
                    // 8-4-4-4-12 form, so an uppercase UUID is rejected.
                    key == "playback_session_id" -> (value as? String)?.takeIf {
                        it.matches(
                            Regex(
                                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
                            ),
                        )
                    }
                    key in MIME_KEYS -> when {
                        // The literal "unset" is kept for item_mime_type without passing through
                        // safeContentType.
                        key == "item_mime_type" && value == "unset" -> "unset"
                        else -> (value as? String)?.let {
                            LivePlaybackDiagnostics.safeContentType(it)
                        }
                    }
                    key in ENUM_VALUES -> (value as? String)?.takeIf {
                        // getValue cannot throw here because the branch already checked the key;
                        // matching is exact and case-sensitive, so "ready" fails for player_state.
                        it in ENUM_VALUES.getValue(key)
                    }
                    else -> null
                }
                accepted?.let { payload.put(key, it) }
            }
            val serialized = payload.toString()
            // The limit counts UTF-8 bytes, not characters; an oversized payload is dropped and
            // not counted.
            if (serialized.toByteArray(Charsets.UTF_8).size > 3_500) return
            records += 1
            // records is incremented before this call, so a sink that throws still uses quota; the
            // catch below absorbs the exception.
            sink(serialized)
        } catch (e: Exception) {
            // Diagnostics must never disturb playback.
        }
    }

    /**
     * Widens Int, Short and Byte to Long; Double, Float, String and null give null, so those
     * values never pass numeric checks.
     */
    private fun integral(value: Any?): Long? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }

    companion object {
        private val CHANNEL_ID_RE = Regex("[0-9]{1,20}")
        /**
         * A call whose event name is not in this set writes nothing at all.
         */
        private val EVENTS = setOf(
            "source_open", "source_error", "source_eof", "source_close",
            "player_state", "player_error", "media_source", "playback_start",
            "player_sample", "timeline", "tracks", "recovery_scheduled",
            "recovery_start", "recovery_resolving", "recovery_resolved",
            "recovery_failed", "recovery_exhausted", "recovery_stable",
            "recovery_cancelled", "recovery_result", "stable_playback",
            "play_intent", "host_state", "seek", "transport_open",
            "playback_stop_requested", "transport_close", "stale_callback_ignored",
            "playback_suppression",
        )
        private val BOOLEANS = setOf(
            "is_live", "is_dynamic", "is_playing", "is_loading", "hls_end_tag",
            "source_eof", "source_eof_incomplete", "success", "play_when_ready",
            "host_active", "close_succeeded",
        )
        private val NONNEGATIVE = setOf(
            "duration_ms", "current_position_ms", "buffered_position_ms",
            "elapsed_since_resolve_ms", "elapsed_since_playback_start_ms",
            "recovery_attempt", "bytes_received", "content_length", "backoff_ms",
            "change_reason", "connection_id", "started_at",
            "client_disconnected_at", "upstream_closed_at", "close_finished_at",
            "bytes_forwarded", "request_position", "request_length",
            "bytes_remaining", "pause_duration_ms", "last_pause_duration_ms",
            "elapsed_since_resume_ms", "resume_count", "pipeline_generation",
            "playback_suppression_reason",
        )
        private val MIME_KEYS = setOf(
            "content_type", "item_mime_type", "video_mime_type", "audio_mime_type",
        )
        /**
         * Also reused inside the classification values below.
         */
        private val ERROR_CLASSES = setOf(
            "http_authorization", "http_error", "network_timeout",
            "network_io", "decoder_error", "unknown",
        )
        /**
         * Maps each enum-like key to the exact strings it may carry.
         */
        private val ENUM_VALUES = mapOf(
            "callback_kind" to setOf(
                "state", "playing", "intent", "seek",
                "timeline", "tracks", "error", "prepare",
            ),
            "reason" to setOf(
                "normal_close", "source_changed", "source_cleared", "terminal",
                "player_error", "released", "background",
            ),
            "player_state" to setOf("IDLE", "BUFFERING", "READY", "ENDED"),
            "state" to setOf("IDLE", "BUFFERING", "READY", "ENDED"),
            "playback_error_class" to ERROR_CLASSES,
            "media_kind" to setOf("hls", "progressive", "mpeg_ts", "unknown"),
            "container" to setOf("hls", "mpeg_ts", "unknown"),
            "media_source" to setOf(
                "HlsMediaSource", "ProgressiveMediaSource", "unknown",
            ),
            "resolver" to setOf("create_link", "xtream", "live_adapter", "unknown"),
            "classification" to (
                ERROR_CLASSES + setOf(
                    "opened", "closed", "source_eof", "premature_source_eof",
                    "content_length_exhausted", "unexpected_live_end",
                    "finite_media_end", "hls_end_tag", "hls_end_tag_observed",
                    "progressive_source_eof", "ended_without_transport_evidence",
                    "scheduled", "resolving", "resolved", "failed",
                    "exhausted", "stable", "cancelled", "playing", "unknown",
                )
            ),
        )
        /**
         * The full set of field keys emit will ever look up; a key missing here is never written
         * even if one of the checks above would accept it.
         */
        private val FIELD_KEYS = BOOLEANS + NONNEGATIVE + MIME_KEYS + ENUM_VALUES.keys + setOf(
            "source_host", "http_status", "playback_error_code", "hls_playlist_type",
            "playback_session_id",
        )
    }
}
