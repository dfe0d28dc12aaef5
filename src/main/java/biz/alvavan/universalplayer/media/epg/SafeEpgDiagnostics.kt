/*
 * Turns EPG pipeline events into single-line JSON records and hands each one to the sink. Only
 * allow-listed keys whose values have the expected shape are written, and scope and channel
 * identifiers appear only as salted hashes. Records for stages starting with "history_" are
 * written only when they match the target set by targetHistory, with a cap per target. Timestamps
 * passed to withholdTimestamp are dropped from any time field. Every method that touches mutable
 * state locks the instance monitor, and the rejected-history helper reads the same target and
 * withheld-time state through the lambdas it is given.
 */
package biz.alvavan.universalplayer.media.epg

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves both as the general diagnostics sink and as the inspector for incomplete history
 * responses.
 */
internal class SafeEpgDiagnostics(
    private val sink: (String) -> Unit,
) : EpgDiagnostics, RejectedHistoryInspector {
    override val enabled = true
    /**
     * Atomic, so nextAttemptId works without taking the monitor lock.
     */
    private val sequence = AtomicLong()
    private val salt = UUID.randomUUID().toString()
    /**
     * Holds at most 256 instants. After that, withholdAllTimes takes over and never switches back
     * for this instance.
     */
    private val withheldTimes = HashSet<Instant>()
    private var withholdAllTimes = false
    /**
     * Rate-limit state: second is the current one-second bucket, emitted counts records written in
     * that bucket, and suppressed counts records dropped since the last one written.
     */
    private var second = 0L
    private var emitted = 0
    private var suppressed = 0L
    private var historyTarget: HistoryTarget? = null
    /**
     * Counts history records accepted for the current historyTarget and is reset whenever the
     * target changes.
     */
    private var historyRecords = 0
    /**
     * The lambdas read the current state on every call, so later target changes and withheld times
     * apply to the helper too.
     */
    private val rejectedHistory = RejectedHistoryInspection(
        sink = sink,
        reference = ::reference,
        isTarget = { input -> isHistoryTarget(input.scope, input.channel, input.date) },
        withheldTime = { instant -> withholdAllTimes || instant in withheldTimes },
    )

    @Synchronized
    override fun inspectIncomplete(input: RejectedHistoryInput) {
        // Runs under this instance's lock, and the helper's isTarget callback re-enters the
        // synchronized isHistoryTarget on the same thread.
        rejectedHistory.inspect(input)
    }

    @Synchronized
    override fun targetHistory(scope: EpgScope, channelId: String, date: LocalDate) {
        val target = HistoryTarget(scope, channelId, date)
        // Setting the same target again keeps the existing record count, so the per-target cap
        // cannot be reset by repeating the call.
        if (historyTarget == target) return
        historyTarget = target
        historyRecords = 0
    }

    @Synchronized
    override fun isHistoryTarget(
        scope: EpgScope,
        channelId: String,
        date: LocalDate,
    ): Boolean = historyTarget == HistoryTarget(scope, channelId, date)

    // Salted per instance, so references only correlate records within one session.
    private fun reference(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((salt + value).toByteArray(Charsets.UTF_8))
        // Keeps 8 of the 32 digest bytes, giving 16 lowercase hex characters. The mask turns a
        // negative byte such as -1 into "ff" instead of a sign-extended value.
        return digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * The first id handed out is 1. emit ignores ids of 0 or below.
     */
    override fun nextAttemptId(): Long = sequence.incrementAndGet()

    @Synchronized
    override fun withholdTimestamp(value: Instant) {
        if (withholdAllTimes || value in withheldTimes) return
        // Once 256 distinct instants are held, the next new one switches to withholding every time
        // and frees the set.
        if (withheldTimes.size >= 256) {
            withholdAllTimes = true
            withheldTimes.clear()
        } else {
            withheldTimes += value
        }
    }

    @Synchronized
    override fun emit(
        scope: EpgScope,
        stage: String,
        channelId: String?,
        attemptId: Long?,
        fields: Map<String, Any?>,
    ) {
        try {
            // Unknown stages are dropped silently.
            if (stage !in STAGES) return
            if (stage.startsWith("history_")) {
                // A history record needs a provider_date that parses as an ISO date. Otherwise it
                // is dropped before any counter changes.
                val providerDate = (fields["provider_date"] as? String)
                    ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
                    ?: return
                if (channelId == null || !isHistoryTarget(scope, channelId, providerDate)) return
                // The history slot is taken before the rate and size checks, so a history record
                // dropped later still uses up one of the 256.
                if (historyRecords >= 256) return
                historyRecords += 1
            }
            // Uses the monotonic clock, so wall-clock changes do not reset the per-second budget.
            val currentSecond = System.nanoTime() / 1_000_000_000L
            if (currentSecond != second) {
                second = currentSecond
                emitted = 0
            }
            // For example, the 201st record in one second is counted as suppressed and not
            // written.
            if (emitted >= 200) {
                suppressed += 1
                return
            }
            // Wall-clock time is stored for reading. The raw access id never appears, only its
            // salted reference.
            val record = JSONObject()
                .put("schema", 1)
                .put("time_ms", System.currentTimeMillis())
                .put("scope_ref", reference("${scope.protocol}:${scope.accessId}"))
                .put("protocol", scope.protocol.name.lowercase(Locale.ROOT))
                .put("stage", stage)
            // The reference includes protocol and access id, so the same channel id under two
            // accesses yields two different refs.
            channelId?.let { record.put("channel_ref", reference("${scope.protocol}:${scope.accessId}:$it")) }
            if (attemptId != null && attemptId > 0) record.put("attempt_id", attemptId)
            // Only allow-listed keys with values of the expected shape are written out.
            for ((name, value) in fields) {
                // A null result means the key is skipped. A key that belongs to no allow-list
                // always gives null.
                val accepted = when {
                    name in BOOLEANS -> value as? Boolean
                    // Fractions are truncated and negatives are dropped. For example, 3.7 becomes
                    // 3 and -1 is omitted.
                    name in COUNTS -> (value as? Number)?.toLong()?.takeIf { it >= 0L }
                    name in TIMES -> safeTime(value)
                    name in TYPES -> (value as? String)?.takeIf { it in TYPE_VALUES }
                    name in LABELS -> (value as? String)?.takeIf { it in LABEL_VALUES }
                    // Keeps only string entries listed in STRUCTURAL_FIELDS, removes duplicates,
                    // and keeps at most 24 of them.
                    name == "known_fields" -> (value as? Collection<*>)?.let { values ->
                        JSONArray(values.filterIsInstance<String>()
                            .filter { it in STRUCTURAL_FIELDS }
                            .distinct()
                            .take(24))
                    }
                    name == "channel_name" -> (value as? String)?.let(::safeChannelName)
                    name == "provider_date" -> (value as? String)
                        ?.takeIf { raw -> raw.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
                    // Looks at no more than the first 8 intervals. An interval is kept only if it
                    // is a pair of Instants and neither is withheld.
                    name == "intervals" -> (value as? List<*>)?.take(8)?.let { intervals ->
                        JSONArray(intervals.mapNotNull { interval ->
                            val pair = interval as? List<*> ?: return@mapNotNull null
                            if (pair.size != 2 || pair.any { it !is Instant }) return@mapNotNull null
                            val startText = safeTime(pair[0]) ?: return@mapNotNull null
                            val endText = safeTime(pair[1]) ?: return@mapNotNull null
                            JSONArray(listOf(startText, endText))
                        })
                    }
                    else -> null
                }
                if (accepted != null) record.put(name, accepted)
            }
            // The count of earlier drops rides along on the next written record and is cleared
            // once that record is sent.
            if (suppressed > 0) record.put("diagnostic_records_suppressed", suppressed)
            val output = record.toString()
            // Records over 3,500 UTF-8 bytes are dropped as suppressed and do not use up the
            // per-second budget.
            if (output.toByteArray(Charsets.UTF_8).size > 3_500) {
                suppressed += 1
                return
            }
            emitted += 1
            suppressed = 0
            sink(output)
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Returns the value as text for output, or null when it is not a recognised time or is
     * withheld. Instants are printed in ISO form, while strings and numbers are returned
     * unchanged.
     */
    private fun safeTime(value: Any?): String? {
        if (withholdAllTimes) return null
        if (value is Instant) {
            return value.takeUnless { it in withheldTimes }?.toString()
        }
        val raw = when (value) {
            is String -> value
            is Long, is Int -> value.toString()
            else -> return null
        }
        if (raw.length > 40) return null
        // Digit-only values are read as epoch seconds or milliseconds depending on which range
        // they fall in. For example, "1700000000" is read as seconds, "1700000000000" as
        // milliseconds, and "123456789" fits neither range and is rejected.
        if (Regex("[0-9]{9,13}").matches(raw)) {
            val number = raw.toLongOrNull() ?: return null
            val instant = when (number) {
                in 946_684_800L..7_258_118_400L -> Instant.ofEpochSecond(number)
                in 946_684_800_000L..7_258_118_400_000L -> Instant.ofEpochMilli(number)
                else -> return null
            }
            return raw.takeUnless { instant in withheldTimes }
        }
        // Requires an explicit Z or numeric offset, so date-times without a zone are rejected.
        val temporal = Regex(
            "\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?" +
                "(?:Z|[+-]\\d{2}:?\\d{2})"
        )
        if (!temporal.matches(raw)) return null
        return try {
            // A space separator becomes "T" and a trailing "+hhmm" becomes "+hh:mm" so that
            // OffsetDateTime can parse it. Values that match the pattern but are out of range,
            // such as month 13, fail to parse and give null.
            val normalized = raw.replace(' ', 'T').replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
            val instant = OffsetDateTime.parse(normalized).toInstant()
            raw.takeUnless { instant in withheldTimes }
        } catch (e: Exception) {
            null
        }
    }

    private fun safeChannelName(raw: String): String? {
        if (raw.length > 1_024) return null
        // Rejects names that contain a URL scheme separator, six colon-separated hex pairs, "@",
        // "=", or credential-like words.
        if (Regex("(?i)://|(?:[0-9a-f]{2}:){5}[0-9a-f]{2}|@|[=]|(?:bearer|token|password|cookie|authorization|device.?id|serial)\\b").containsMatchIn(raw)) {
            return null
        }
        // Any run of 24 or more base64- or token-style characters rejects the whole name.
        if (Regex("[A-Za-z0-9_+/=-]{24,}").containsMatchIn(raw)) return null
        // Control and format characters become spaces. A name left blank after trimming gives
        // null.
        val normalized = raw.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").trim()
        if (normalized.isEmpty()) return null
        // Cuts at 96 code points rather than chars, so a surrogate pair is never split.
        val end = normalized.offsetByCodePoints(
            0,
            minOf(96, normalized.codePointCount(0, normalized.length)),
        )
        return normalized.substring(0, end)
    }

    /**
     * Compared by value, so equal scope, channel and date identify the same target.
     */
    private data class HistoryTarget(
        val scope: EpgScope,
        val channel: String,
        val date: LocalDate,
    )

    companion object {
        /**
         * Stages starting with "history_" also pass the target gate in emit.
         */
        private val STAGES = setOf(
            "history_target", "history_request", "history_page", "history_stop",
            "history_store", "history_read", "history_projected", "history_cells",
            "gate", "demand", "schedule", "worker_start",
            "normalized", "retention", "db_commit", "db_query", "presentation",
            "finish", "error", "session_wait", "session_ready", "request_start",
            "http_response", "response_shape", "parse", "comparison", "live_loading",
            "guide_loading",
        )
        private val BOOLEANS = setOf(
            "intervals_limited", "media_available", "capability_epg", "paused",
            "loading", "catalogue_observed", "focused", "visible", "snapshot",
            "limited", "success", "completed", "session_reused", "sync_scheduled",
            "request_started", "request_completed", "provider_event_count_complete",
            "comparison", "cache_write", "timezone_comparison",
        )
        private val COUNTS = setOf(
            "requested_page", "next_page", "total_items", "observed_items",
            "interval_chunk", "empty_cells", "visible_channels", "nearby_channels",
            "catalogue_channels", "active_requests", "pending_channels",
            "events_count", "channels_count", "accepted_count", "dropped_count",
            "cache_events_count", "fetched_at_ms", "retry_after_ms", "elapsed_ms",
            "http_status", "response_bytes", "root_field_count", "data_count",
            "candidates", "parsed", "rejected_identity", "rejected_timestamp",
            "rejected_range", "rejected_other", "nodes", "channels",
            "sample_start_length", "sample_end_length", "cache_before",
            "window_before", "cache_after", "window_after", "fresh_events",
        )
        private val TIMES = setOf(
            "window_start", "window_end", "source_start", "source_end",
            "sample_start_raw", "sample_start_normalized", "sample_end_raw",
            "sample_end_normalized", "now", "retention_start", "retention_end",
        )
        /**
         * Adds one "record_<field>_type" key per record field, for example "record_start_type".
         */
        private val TYPES = setOf(
            "envelope_type", "js_type", "data_type", "epg_type",
            "events_type", "sample_start_type", "sample_end_type",
        ) + listOf(
            "id", "ch_id", "channel_id", "start_timestamp", "stop_timestamp",
            "time", "time_to", "start", "end", "start_time", "end_time",
            "name", "title", "descr", "description",
        ).map { "record_${it}_type" }
        private val TYPE_VALUES = setOf(
            "object", "array", "string", "number", "integer", "long", "double",
            "boolean", "null", "missing", "unknown", "epoch_seconds",
            "epoch_milliseconds", "offset_datetime", "naive_datetime", "invalid",
        )
        private val LABELS = setOf(
            "component", "reason", "error_class", "status", "action", "classification",
        )
        /**
         * Shared by every key in LABELS and matched case-sensitively, which is why both "READY"
         * and "ready" appear.
         */
        private val LABEL_VALUES = setOf(
            "target_requested", "fresh_date", "retry_date", "page_budget",
            "deadline", "date_complete", "page_partial", "invalid_shape",
            "invalid_counts", "changing_total", "repeated_page", "incomplete_page",
            "invalid_channel", "cache_read", "cache_memory", "categories_visible",
            "channels_visible", "provider_categories", "provider_channels", "first_frame",
            "controller", "coordinator", "other_access", "get_epg_info", "get_short_epg",
            "get_simple_data_table", "history_provider", "history_commit",
            "history_available", "guide_cache", "guide_present", "unobserved_channel",
            "no_cached_channel", "comparison_queued", "comparison_cooldown",
            "fresh_empty", "fresh_populated", "now_gap", "IDLE", "LOADING", "READY",
            "EMPTY", "ERROR", "PROVIDER", "AUTHORIZATION", "INVALID_RESPONSE",
            "UNSUPPORTED", "LIMIT", "CANCELLED", "enabled", "disabled",
            "capability_disabled", "media_unavailable", "adapter_unavailable",
            "not_observed", "fresh", "backoff", "scheduled", "active", "suspended",
            "paused", "loading", "closed", "initializing", "storage_backoff",
            "snapshot_pending", "not_due", "ready", "empty", "error", "success",
            "cancelled", "storage_failure", "provider_failure", "unknown", "ok",
            "http_ok", "http_error", "authorization", "authorization_failed",
            "redirect", "transport_failure", "invalid_response", "invalid_json",
            "limit", "session", "guide", "current_access", "secondary_access",
            "provider_paused", "in_flight", "ttl_fresh", "concurrency_limit",
            "eligible", "initialization_failed", "provider_failed", "storage_failed",
            "completed", "query_failed", "coordinator_ready", "coordinator_unavailable",
            "catalogue_loading", "menu_open", "fullscreen_playback", "section_inactive",
            "catalogue_empty", "demand_ready", "access_not_authorized",
            "private_config_unavailable", "authorization_busy", "active_access_priority",
            "catalogue_observed", "sync_failed", "provider", "unsupported", "idle",
        )
        /**
         * The field names that known_fields may report.
         */
        private val STRUCTURAL_FIELDS = setOf(
            "js", "data", "epg", "events", "id", "event_id", "program_id", "ch_id",
            "channel_id", "start_timestamp", "stop_timestamp", "time", "time_to",
            "start", "end", "start_time", "end_time", "name", "title", "descr",
            "description", "status", "error", "msg", "total_items", "selected_item",
            "cur_page", "mark_archive", "error_msg", "message", "blocked",
            "disabled", "authorized", "authenticated", "success",
        )
    }
}
