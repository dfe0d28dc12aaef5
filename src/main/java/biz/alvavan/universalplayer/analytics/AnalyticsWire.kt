/*
 * Turns analytics requests (open, update, close) into size-limited UTF-8 JSON bodies and checks
 * server replies into typed results. encode starts every body with schema_version 1, then branches
 * on the request kind and hands run identity, playback and events to private helpers. Each of
 * those checks is a require, so any broken rule throws IllegalArgumentException before bytes are
 * returned. decode needs the request that was sent, because an Open reply is checked for a run id
 * and an Update or Close reply for a sequence number. Any parse or check failure in decode becomes
 * a Failure result instead of an exception.
 */
package biz.alvavan.universalplayer.analytics

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Codec for schema v1 Analytics requests and server responses. */
object AnalyticsWire {
    /**
     * Upper bound in bytes on an encoded body, checked on the final UTF-8 output of encode.
     */
    const val MAX_REQUEST_BYTES = 8_192

    /**
     * 2^53 − 1, the largest integer an IEEE double holds exactly; sequence numbers and durations
     * are capped at it so JSON readers keep them exact.
     */
    private const val MAX_INTEGER = 9_007_199_254_740_991L
    /**
     * Lowercase hex only; an uppercase UUID fails every check that uses this pattern.
     */
    private val uuid = Regex(
        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}",
    )
    /**
     * Server error codes that decode passes through to Failure; any other error string is dropped
     * to null.
     */
    private val errors = setOf(
        "invalid_input", "unsupported_schema", "invalid_access", "access_denied",
        "context_superseded", "event_conflict", "playback_conflict", "request_too_large",
        "rate_limited", "analytics_unavailable", "access_expired", "session_expired",
        "session_revoked", "device_revoked", "account_inactive", "account_blocked",
        "credentials_changed", "invalid_refresh", "refresh_expired", "refresh_reuse_detected",
    )
    /**
     * The only codes accepted in technical_error and playback_error events.
     */
    private val technicalCodes = setOf(
        "NETWORK_TIMEOUT", "NETWORK_UNAVAILABLE", "MEMBER_UNAUTHORIZED", "ACCESS_DENIED",
        "PROVIDER_REJECTED", "PLAYBACK_RESOLVE_FAILED", "MEDIA_HTTP_ERROR",
        "MEDIA_DECODER_ERROR", "MEDIA_UNSUPPORTED", "MEDIA_UNKNOWN",
        "EPG_LOAD_FAILED", "CATALOG_LOAD_FAILED", "SESSION_STORAGE_FAILED",
    )

    /**
     * Returns the request as UTF-8 JSON bytes, or throws IllegalArgumentException when a field
     * breaks a rule or the body exceeds MAX_REQUEST_BYTES.
     */
    fun encode(request: AnalyticsRequest): ByteArray {
        val body = JSONObject().put("schema_version", 1)
        when (request) {
            is AnalyticsRequest.Open -> {
                require(uuid.matches(request.eventUuid))
                val info = request.app
                require(info.versionCode in 1..2_100_000_000L)
                require(info.androidSdk in 1..1_000)
                // versionName must start with a letter or digit and be 1 to 40 characters long.
                require(Regex("[A-Za-z0-9][A-Za-z0-9._+ -]{0,39}").matches(info.versionName))
                require(info.deviceKind in setOf("phone", "tablet", "tv", "unknown"))
                val app = JSONObject()
                    .put("version_code", info.versionCode)
                    .put("version_name", info.versionName)
                    .put("device_kind", info.deviceKind)
                    .put("android_sdk", info.androidSdk)
                // deviceModel is optional; when null, device_model is left out of the app object.
                info.deviceModel?.let { model ->
                    require(Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} ._+()\\-]{0,79}")
                        .matches(model))
                    // Reject models that look like hardware or device identifiers.
                    require(!Regex(
                        "\\b(?:[a-f0-9]{2}(?:[:-][a-f0-9]{2}){5}|[a-f0-9]{32}|[a-f0-9]{64}|[0-9]{12,})\\b",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn(model))
                    // Repeats the UUID check case-insensitively, so a model with an uppercase UUID
                    // inside is rejected too, unlike the lowercase-only uuid pattern.
                    require(!Regex(
                        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn(model))
                    app.put("device_model", model)
                }
                body.put("operation", "open")
                    .put("event_uuid", request.eventUuid)
                    .put("app", app)
            }

            is AnalyticsRequest.Update -> {
                identify(body, "update", request.runId, request.seq)
                body.put("is_foreground", request.foreground)
                request.playback?.let { body.put("playback", playback(it)) }
                // At most eight events, with no UUID repeated; the events array is always written,
                // even when empty.
                require(request.events.size <= 8)
                require(request.events.map { it.uuid }.toSet().size == request.events.size)
                body.put("events", JSONArray().apply {
                    request.events.forEach {
                        // Passes whether this update carries playback, because playback_error
                        // events are only valid alongside a playback block.
                        put(event(it, request.playback != null))
                    }
                })
            }

            is AnalyticsRequest.Close -> {
                identify(body, "close", request.runId, request.seq)
                request.playback?.let { body.put("playback", playback(it)) }
            }
        }
        // The limit counts encoded bytes, not characters, so multi-byte text uses it up faster.
        return body.toString().toByteArray(Charsets.UTF_8).also {
            require(it.size <= MAX_REQUEST_BYTES)
        }
    }

    private fun identify(body: JSONObject, operation: String, runId: String, seq: Long) {
        // seq must fall in 1..MAX_INTEGER; zero and negatives are rejected.
        require(uuid.matches(runId) && seq in 1 until MAX_INTEGER + 1)
        body.put("operation", operation).put("run_id", runId).put("seq", seq)
    }

    private fun playback(value: AnalyticsPlayback): JSONObject {
        require(uuid.matches(value.uuid))
        val content = value.content
        // Content must already equal its sanitized() form; encode does not sanitize, so callers
        // must do it first.
        require(content.sanitized() == content)
        require(listOf(value.elapsedMs, value.playedMs, value.bufferedMs, value.pausedMs)
            .all { it in 0 until MAX_INTEGER + 1 })
        // The three parts cannot exceed elapsed time. For example, elapsed 10000 with played 6000,
        // buffered 3000 and paused 2000 sums to 11000 and is rejected. Each part is at most 2^53,
        // so the sum cannot overflow Long.
        require(value.playedMs + value.bufferedMs + value.pausedMs <= value.elapsedMs)
        value.firstFrameMs?.let { require(it in 0..300_000) }
        // An end reason is only allowed once the state is terminal.
        value.endReason?.let {
            require(value.state.terminal && it in setOf(
                "user_stop", "content_change", "logout", "background", "error",
            ))
        }
        return JSONObject()
            .put("client_playback_uuid", value.uuid)
            .put("access_id", content.accessId)
            .put("kind", content.kind)
            .put("protocol", content.protocol)
            .put("content_ref", content.contentRef)
            .put("state", value.state.wire)
            .put("elapsed_ms", value.elapsedMs)
            .put("played_ms", value.playedMs)
            .put("buffered_ms", value.bufferedMs)
            .put("paused_ms", value.pausedMs).apply {
                // Optional fields are omitted when null, never written as JSON null.
                content.programmeRef?.let { put("programme_ref", it) }
                content.seriesRef?.let { put("series_ref", it) }
                content.programmeStartEpoch?.let { put("programme_start_epoch", it) }
                content.programmeEndEpoch?.let { put("programme_end_epoch", it) }
                content.title?.let { put("title", it) }
                value.firstFrameMs?.let { put("first_frame_ms", it) }
                value.endReason?.let { put("end_reason", it) }
            }
    }

    private fun event(value: AnalyticsEvent, hasPlayback: Boolean): JSONObject {
        require(uuid.matches(value.uuid))
        val result = JSONObject().put("event_uuid", value.uuid).put("type", value.type)
        when (value.type) {
            "guide_sample" -> {
                // guide_sample needs a positive accessId and a sampleMs of at most 300000, and
                // must carry no code or HTTP status.
                require(value.accessId != null && value.accessId in 1..Int.MAX_VALUE &&
                    value.sampleMs != null && value.sampleMs in 0..300_000)
                require(value.code == null && value.httpStatus == null)
                result.put("access_id", value.accessId).put("sample_ms", value.sampleMs)
            }

            "technical_error", "playback_error" -> {
                require(value.code in technicalCodes && value.sampleMs == null)
                // playback_error requires a playback block in the same update and no accessId;
                // technical_error may carry an accessId.
                require(value.type == "technical_error" ||
                    (hasPlayback && value.accessId == null))
                result.put("code", value.code)
                value.httpStatus?.let {
                    require(it in 100..599)
                    result.put("http_status", it)
                }
                value.accessId?.let {
                    require(it in 1L..Int.MAX_VALUE)
                    result.put("access_id", it)
                }
            }

            "app_active" -> require(
                value.code == null && value.httpStatus == null &&
                    value.accessId == null && value.sampleMs == null,
            )

            else -> throw IllegalArgumentException("Invalid Analytics event")
        }
        return result
    }

    /**
     * Returns a result for any reply and does not throw on a bad body; retryAfter is computed
     * outside the try, so it is kept even when parsing fails.
     */
    fun decode(request: AnalyticsRequest, response: AnalyticsHttpResponse, nowMs: Long): AnalyticsResult {
        // A status outside 100..599 becomes null in the result.
        val status = response.status.takeIf { it in 100..599 }
        val retryAfter = retryAfter(response.retryAfter, nowMs)
        return try {
            require(response.body.toByteArray(Charsets.UTF_8).size <= AnalyticsHttpsTransport.MAX_RESPONSE_BYTES)
            val tokener = JSONTokener(response.body)
            val root = tokener.nextValue() as? JSONObject ?: error("Invalid Analytics JSON")
            // nextClean returns 0 only at end of input, so any text after the root object is
            // rejected.
            require(tokener.nextClean() == 0.toChar())
            // Only HTTP 200 with success set to boolean true takes the success path; every other
            // reply is treated as an error reply.
            if (status == 200 && root.opt("success") == true) {
                // Key sets are compared exactly, so an extra or missing field makes the reply
                // invalid.
                require(root.keys().asSequence().toSet() == setOf("success", "data"))
                val data = root.getJSONObject("data")
                require(data.integer("schema_version") == 1L)
                when (request) {
                    is AnalyticsRequest.Open -> {
                        require(data.keys().asSequence().toSet() == setOf(
                            "schema_version", "run_id", "next_seq",
                            "playing_interval_seconds", "idle_interval_seconds",
                            "stale_after_seconds",
                        ))
                        val runId = data.get("run_id") as? String ?: error("Invalid run")
                        // The run id must be a lowercase UUID, and next_seq and the three
                        // intervals must match fixed values; any other value counts as an invalid
                        // reply.
                        require(uuid.matches(runId) && data.integer("next_seq") == 1L &&
                            data.integer("playing_interval_seconds") == 30L &&
                            data.integer("idle_interval_seconds") == 60L &&
                            data.integer("stale_after_seconds") == 120L)
                        AnalyticsResult.Opened(runId)
                    }

                    else -> {
                        require(data.keys().asSequence().toSet() == setOf(
                            "schema_version", "accepted_seq", "status", "last_received_at",
                        ))
                        val accepted = data.integer("accepted_seq")
                        val requested = when (request) {
                            is AnalyticsRequest.Update -> request.seq
                            is AnalyticsRequest.Close -> request.seq
                            is AnalyticsRequest.Open -> error("unreachable")
                        }
                        val stateName = data.get("status") as? String
                        // accepted must equal the sent seq, or, when stale, be at least the sent
                        // seq. For a sent seq of 5, stale with 7 passes and stale with 4 fails.
                        require((stateName == "accepted" && accepted == requested) ||
                            (stateName == "stale" && accepted >= requested))
                        val timestamp = data.get("last_received_at") as? String
                            ?: error("Invalid server timestamp")
                        // The timestamp's shape is checked, but the value is not used.
                        require(Regex(
                            "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,6})?",
                        ).matches(timestamp))
                        AnalyticsResult.Accepted(accepted)
                    }
                }
            } else {
                // A non-string or unknown error value gives a null error code.
                val wireError = root.opt("error") as? String
                AnalyticsResult.Failure(
                    status,
                    retryAfter,
                    wireError?.takeIf { it in errors },
                )
            }
        } catch (cause: Exception) {
            // A 200 reply that fails any check is reported as invalid_response; for other
            // statuses, a malformed body just gives a null error code.
            AnalyticsResult.Failure(
                status,
                retryAfter,
                if (status == 200) "invalid_response" else null,
            )
        }
    }

    /**
     * Accepts only integral JSON numbers in 0..MAX_INTEGER; doubles such as 1.0 and strings are
     * rejected, and get throws for a missing key, which decode catches.
     */
    private fun JSONObject.integer(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it in 0 until MAX_INTEGER + 1) }
    }

    /**
     * Converts a Retry-After value to a delay in milliseconds, or null when it is absent, blank,
     * longer than 128 characters or unparseable.
     */
    internal fun retryAfter(raw: String?, nowMs: Long): Long? {
        if (raw == null) return null
        val value = raw.trim().takeIf { it.length in 1..128 } ?: return null
        if (value.all(Char::isDigit)) {
            // A digit string too long for Long clamps to Long.MAX_VALUE; otherwise "120" gives
            // 120000.
            val seconds = value.toLongOrNull() ?: return Long.MAX_VALUE
            return if (seconds > Long.MAX_VALUE / 1_000) Long.MAX_VALUE else seconds * 1_000
        }
        return try {
            // An HTTP date gives the time left until that moment, measured from nowMs; a date in
            // the past gives 0.
            val date = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            (date.toInstant().toEpochMilli() - nowMs).coerceAtLeast(0L)
        } catch (_: Exception) {
            null
        }
    }
}
