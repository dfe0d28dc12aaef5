/*
 * Forwards an incomplete history page only when tracing is enabled, the date is known, the channel
 * is the traced one and the scope uses the Stalker protocol. Diagnostics that are not a
 * RejectedHistoryInspector receive nothing.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

internal fun EpgTraceContext.inspectIncompleteHistory(
    channel: String,
    date: LocalDate?,
    cursor: EpgHistoryCursor,
    total: Int,
    size: Int,
    rows: JSONArray,
    fingerprint: String,
    secrets: List<String>,
) {
    if (!enabled || date == null || channelId != channel || scope.protocol != MediaProtocol.STALKER) return
    // Exceptions are swallowed, so a failing inspector never reaches the caller.
    try {
        (diagnostics as? RejectedHistoryInspector)?.inspectIncomplete(
            RejectedHistoryInput(
                scope, channel, date, attemptId, cursor, total, size, rows, fingerprint, secrets,
            )
        )
    } catch (error: Exception) {
        // Diagnostic failures are ignored.
    }
}

/*
 * Writes capped diagnostic JSON records about EPG history pages whose row counts do not fit their
 * cursor and totals, keeping private values out of the output. inspect classifies the page, skips
 * pages it has already seen, then emits a header record, one description record plus time records
 * per row, and an end record. InspectionPrivacy.create collects secrets, the channel, the access
 * id and private-named row fields. Titles, mark_archive and time values containing any of these
 * are withheld. Every record passes through emit, whose byte counter persists with the seen set
 * across calls. Any exception inside inspect is swallowed.
 */
/**
 * sink receives each encoded record; reference turns raw keys into opaque strings used in place of
 * scope, channel, page key and identifiers; isTarget filters inputs; withheldTime can veto any
 * parsed instant.
 */
class RejectedHistoryInspection(
    private val sink: (String) -> Unit,
    private val reference: (String) -> String,
    private val isTarget: (RejectedHistoryInput) -> Boolean,
    private val withheldTime: (Instant) -> Boolean,
    private val deviceZone: () -> ZoneId = { ZoneId.systemDefault() }
) {
    // Inspection ids of pages already reported, kept across calls; its size is the page count
    // checked against MAX_PAGES.
    private val seen = hashSetOf<String>()
    // Running total of UTF-8 bytes accepted by emit over the life of the instance, checked against
    // MAX_BYTES.
    private var bytesWritten = 0

    fun inspect(input: RejectedHistoryInput) {
        try {
            if (!isTarget(input) || seen.size >= MAX_PAGES || bytesWritten >= MAX_BYTES) return
            val rowCount = input.rows.length()
            // Items counted before this page plus its rows; e.g. observedItems 40 with 10 rows and
            // total 45 gives 50, so the page is total_exceeded.
            val observed = input.cursor.observedItems + rowCount
            // e.g. observedItems 20, size 20, 5 rows, total 60 gives 25 < 60, so
            // short_nonfinal_page. A full page, or a short page reaching the total exactly,
            // returns with no output.
            val branch = when {
                observed > input.total -> "total_exceeded"
                rowCount == 0 && observed < input.total -> "premature_empty_page"
                rowCount < input.size && observed < input.total -> "short_nonfinal_page"
                else -> return
            }
            val scopeRef = reference("${input.scope.protocol}:${input.scope.accessId}")
            val channelRef = reference("${input.scope.protocol}:${input.scope.accessId}:${input.channel}")
            // The key includes cursor position, totals and fingerprint, so the same rejected page
            // always maps to the same id, while a changed fingerprint counts as a new page.
            val pageKey = "rejected:$scopeRef:$channelRef:${input.date}:${input.cursor.nextPage}:" +
                "${input.cursor.observedItems}:${input.total}:${input.size}:${input.fingerprint}"
            val inspectionId = reference(pageKey)
            // Deduplication runs after classification, so only pages that would produce output use
            // up a MAX_PAGES slot.
            if (!seen.add(inspectionId)) return
            val zone = deviceZone()
            // Shared fields stamped on every record; time_ms is read again for each record built.
            fun record(stage: String) = JSONObject()
                .put("schema", 1).put("time_ms", System.currentTimeMillis()).put("stage", stage)
                .put("scope_ref", scopeRef).put("channel_ref", channelRef).put("protocol", "stalker")
                .put("attempt_id", input.attempt).put("inspection_id", inspectionId)
                .put("provider_date", input.date.toString()).put("requested_page", input.cursor.nextPage)
            // A null privacy means a collection limit was exceeded; counts and field types are
            // still reported, but titles, mark_archive and times are all withheld.
            val privacy = InspectionPrivacy.create(input)
            // If emit rejects this header for size or budget, inspection continues and the row
            // records are still attempted.
            emit(
                record("history_rejected_page").put("reason", "incomplete_page").put("branch", branch)
                    .put("observed_before", input.cursor.observedItems).put("data_count", rowCount)
                    .put("observed_after", observed).put("total_items", input.total)
                    .put("max_page_items", input.size).put("completed", false)
                    .put("functional_parser_run", false).put("device_zone", zone.id)
                    .put("time_interpretation", "diagnostic_only_no_naive_zone_inference")
                    .put("row_limit", MAX_ROWS).put("page_limit", MAX_PAGES)
                    .put("rows_limited", rowCount > MAX_ROWS).put("privacy_withheld", privacy == null)
            )
            var rows = 0
            var records = 0
            // Non-object entries are skipped without output, but row_number still follows the
            // array index, so gaps show skipped entries.
            for (index in 0 until minOf(rowCount, MAX_ROWS)) {
                val row = input.rows.optJSONObject(index) ?: continue
                // e.g. a row with 12 keys of which 5 are in FIELDS gives unknown_field_count 7.
                val fields = FIELDS.filter(row::has)
                val description = record("history_rejected_row").put("row_number", index + 1)
                    .put("known_fields", JSONArray(fields))
                    .put("field_types", JSONObject().also { out -> fields.forEach { out.put(it, type(row.opt(it))) } })
                    .put("unknown_field_count", row.length() - fields.size)
                    .put("privacy_withheld", privacy == null)
                val identifiers = JSONObject()
                for (field in ID_FIELDS) {
                    if (!row.has(field)) continue
                    // present is false for a JSON null. An id_ref is added only for a scalar of 1
                    // to 128 characters, hashed together with the scope and channel refs, so the
                    // raw id is never written.
                    val identifier = JSONObject().put("present", !row.isNull(field))
                    scalar(row.opt(field))?.takeIf { it.length in 1..128 }
                        ?.let { identifier.put("id_ref", reference("epg:$scopeRef:$channelRef:$it")) }
                    identifiers.put(field, identifier)
                }
                description.put("epg_id_present", ID_FIELDS.any { row.has(it) && !row.isNull(it) })
                    .put("identifiers", identifiers)
                val titles = JSONObject()
                val titleFields = listOf("name", "title").filter(row::has)
                titleFields.forEach { field ->
                    val raw = row.opt(field) as? String
                    val title = raw?.let { privacy?.title(it) }
                    val titleRecord = JSONObject()
                        .put(
                            "status",
                            when {
                                privacy == null -> "withheld"
                                raw == null -> "unsupported_type"
                                title == null -> "withheld"
                                else -> "observed"
                            }
                        )
                    // truncated is true whenever title changed the text, by replacing control
                    // characters, trimming or cutting to 160 code points.
                    title?.let { titleRecord.put("value", it).put("truncated", raw != it) }
                    titles.put(field, titleRecord)
                }
                description.put("titles", titles)
                if (row.has("mark_archive")) {
                    val value = row.opt("mark_archive")
                    val render = scalar(value)
                    when {
                        // Only a Boolean or a 1 to 6 digit scalar that matches no private value is
                        // written; "1" or 1 keeps its original JSON type, while "yes" or 1234567
                        // is withheld.
                        privacy == null || render == null || privacy.blocks(render) ->
                            description.put("mark_archive_withheld", true)
                        value is Boolean -> description.put("mark_archive", value)
                        render.matches(Regex("[0-9]{1,6}")) -> description.put("mark_archive", value)
                        else -> description.put("mark_archive_withheld", true)
                    }
                }
                // rows counts only descriptions that emit accepted; records also counts accepted
                // time records.
                if (emit(description)) { rows++; records++ }
                // Present time fields are taken in TIME_FIELDS order and paired, e.g. time, start
                // and end give chunk 0 with time and start and chunk 1 with end.
                TIME_FIELDS.filter(row::has).chunked(2).forEachIndexed { chunkIndex, fields ->
                    val times = JSONObject()
                    fields.forEach { times.put(it, inspectTime(row.opt(it), privacy, zone)) }
                    val timeRecord = record("history_rejected_times").put("row_number", index + 1)
                        .put("time_chunk", chunkIndex).put("time_fields", times)
                    if (emit(timeRecord)) records++
                }
            }
            // The end record reports how many records emit accepted, so the reader can tell when
            // rows were dropped for size.
            emit(
                record("history_rejected_end").put("rows_emitted", rows).put("records_emitted", records)
                    .put("data_count", rowCount).put("rows_limited", rowCount > MAX_ROWS)
                    .put("completed", false).put("functional_parser_run", false)
            )
        } catch (e: Exception) {
        }
    }

    // Classifies a time field value; values matching private data or withheld instants are not exposed.
    private fun inspectTime(
        value: Any?, privacy: InspectionPrivacy?, zone: ZoneId
    ): JSONObject {
        val record = JSONObject().put("type", type(value))
        val render = scalar(value)
        // A rendered value containing any private value is withheld before any parsing is tried.
        if (privacy == null || (render != null && privacy.blocks(render)))
            return record.put("kind", "withheld")
        val instant: Instant?
        val candidate: Instant?
        val kind: String
        when {
            (value is String || value is Int || value is Long) && render != null -> {
                if (render.length > 40) return record.put("kind", "invalid_or_withheld")
                when {
                    // Tried as seconds first: 1700000000 is epoch_seconds, 1700000000000 fits only
                    // the millisecond range and is epoch_milliseconds, and 123456789 fits neither,
                    // giving numeric_out_of_range.
                    render.matches(Regex("[0-9]{9,13}")) -> {
                        val epoch = render.toLongOrNull()
                        val seconds = epoch
                            ?.takeIf { it in 946_684_800..7_258_118_400 }
                            ?.let(Instant::ofEpochSecond)
                        val millis = epoch
                            ?.takeIf { it in 946_684_800_000..7_258_118_400_000 }
                            ?.let(Instant::ofEpochMilli)
                        instant = seconds ?: millis
                        kind = when {
                            seconds != null -> "epoch_seconds"
                            millis != null -> "epoch_milliseconds"
                            else -> "numeric_out_of_range"
                        }
                    }
                    // Before parsing, a space separator becomes T and an offset such as +0530
                    // becomes +05:30.
                    render.matches(
                        Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?(?:Z|[+-]\\d{2}:?\\d{2})")
                    ) -> {
                        instant = runCatching {
                            java.time.OffsetDateTime.parse(
                                render.replace(' ', 'T').replace(
                                    Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2"
                                )
                            ).toInstant()
                        }.getOrNull()
                        kind = if (instant != null) "offset_datetime" else "invalid_or_withheld"
                    }
                    // No offset is known here, so no instant is made; the parse only checks that
                    // the text is a valid date and time.
                    render.matches(Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2})?")) -> {
                        instant = null
                        kind = if (runCatching {
                                java.time.LocalDateTime.parse(render.replace(' ', 'T'))
                            }.isSuccess) "naive_datetime_no_offset" else "invalid_or_withheld"
                    }
                    render.matches(Regex("\\d{2}:\\d{2}(?::\\d{2})?")) -> {
                        instant = null
                        kind = if (runCatching { java.time.LocalTime.parse(render) }.isSuccess)
                            "time_only_no_date_or_offset" else "invalid_or_withheld"
                    }
                    else -> return record.put("kind", "invalid_or_withheld")
                }
            }
            else -> return record.put("kind", "unsupported_type")
        }
        candidate = instant
        // privacy is non-null here. blocks checks the instant's ISO text, its epoch seconds and
        // millis, and the private instants, so the same moment in another format is still caught.
        if (candidate != null &&
            (withheldTime(candidate) || privacy.blocks(candidate))
        ) return record.put("kind", "withheld")
        record.put("kind", kind)
        // The raw value is kept for every kind that parsed, including naive and time-only values,
        // but not for invalid or out-of-range ones.
        if (kind != "invalid_or_withheld" && kind != "numeric_out_of_range") record.put("raw", value)
        // Only absolute instants get utc and device_time; device_time is the same instant shown
        // with the device zone's offset.
        candidate?.let {
            record.put("utc", it.toString())
                .put("device_time", it.atZone(zone).toOffsetDateTime().toString())
        }
        return record
    }

    companion object {
        /**
         * MAX_PAGES and MAX_BYTES limit the instance as a whole, while MAX_ROWS limits each page.
         */
        const val MAX_PAGES = 3; const val MAX_ROWS = 16; const val MAX_BYTES = 256 * 1024
        private val ID_FIELDS = listOf("id", "event_id", "program_id")
        private val TIME_FIELDS = listOf(
            "start_timestamp", "stop_timestamp", "time", "time_to",
            "start", "end", "start_time", "end_time"
        )
        /**
         * Fields counted as known in row descriptions; any other key only adds to
         * unknown_field_count.
         */
        private val FIELDS = ID_FIELDS + TIME_FIELDS + listOf("ch_id", "channel_id", "real_id", "name", "title", "mark_archive")

        /**
         * Doubles and nested values give null, which makes callers withhold them or treat them as
         * unsupported.
         */
        private fun scalar(value: Any?): String? = when (value) {
            is String, is Int, is Long, is Boolean -> value.toString()
            else -> null
        }

        /**
         * missing means the key is absent, and null means an explicit JSON null; Int and Long are
         * tested before the general Number case.
         */
        private fun type(value: Any?): String = when {
            value == null -> "missing"; value == JSONObject.NULL -> "null"; value is String -> "string"
            value is Boolean -> "boolean"; value is Int -> "integer"; value is Long -> "long"
            value is Number -> "number"; value is JSONObject -> "object"; value is JSONArray -> "array"
            else -> "unknown"
        }

        // Holds private values (secrets and identifiers) that must not appear in emitted records.
        private class InspectionPrivacy(private val privateValues: Set<String>) {
            /**
             * Private values that look like offset datetimes are parsed to instants, so a time
             * equal to one of them is blocked even when written differently.
             */
            private val privateInstants = privateValues.mapNotNull {
                if (!it.matches(Regex("\\d{4}-\\d{2}-\\d{2}[ T].*(?:Z|[+-]\\d{2}:?\\d{2})"))) null
                else runCatching {
                    java.time.OffsetDateTime.parse(
                        it.replace(' ', 'T').replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
                    ).toInstant()
                }.getOrNull()
            }.toSet()
            /**
             * Case-insensitive substring match; an empty set blocks nothing.
             */
            fun blocks(value: String): Boolean =
                privateValues.isNotEmpty() && privateValues.any { value.contains(it, true) }
            fun blocks(value: Instant): Boolean =
                blocks(value.toString()) || blocks(value.epochSecond.toString()) ||
                    blocks(value.toEpochMilli().toString()) || value in privateInstants
            fun title(raw: String): String? {
                // Rejects text longer than 4096 characters, text containing a private value or
                // sensitive marker, and any run of 24 or more token-like characters.
                if (raw.length > 4096 || blocks(raw) || SENSITIVE.containsMatchIn(raw) ||
                    Regex("[A-Za-z0-9_+/=-]{24,}").containsMatchIn(raw)
                ) return null
                // Control and format characters are replaced first, and the check is repeated,
                // because removing them can join text into a match.
                val cleaned = raw.replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim()
                if (blocks(cleaned) || SENSITIVE.containsMatchIn(cleaned)) return null
                // Limit to 160 code points.
                return cleaned.substring(
                    0,
                    cleaned.offsetByCodePoints(0, minOf(160, cleaned.codePointCount(0, cleaned.length)))
                )
            }

            companion object {
                private val SENSITIVE = Regex(
                    "(?i)://|www\\.|@|(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}|" +
                        "/media/|\\b(?:ffmpeg|ffrt|bearer)\\b|" +
                        "(?:token|password|cookie|authorization|device.?id|serial)\\s*[:=]"
                )
                /**
                 * Compared with each key in lowercase, at any nesting depth in the rows.
                 */
                private val PRIVATE_FIELDS = setOf(
                    "token", "access_token", "refresh_token", "password", "passwd", "username",
                    "login", "cookie", "cookies", "mac", "serial", "serial_number", "sn", "email",
                    "phone", "api_key", "device_id", "device_id2", "device_id_1", "device_id_2",
                    "authorization", "cmd", "url", "id", "event_id", "program_id", "real_id",
                    "ch_id", "channel_id"
                )

                // Collects private values from the input and the rows; returns null when limits are exceeded.
                fun create(input: RejectedHistoryInput): InspectionPrivacy? {
                    val values = linkedSetOf<String>()
                    // Stores each value raw and in both URL-encoded space forms, so encoded copies
                    // are caught too. Empty values are ignored; a value over 4096 characters, or a
                    // set already holding 512, fails.
                    fun add(value: String): Boolean {
                        if (value.isEmpty()) return true
                        if (value.length > 4096 || values.size >= 512) return false
                        values.add(value)
                        values.add(java.net.URLEncoder.encode(value, "UTF-8"))
                        values.add(java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20"))
                        return values.size <= 512
                    }
                    if (input.secrets.size > 512) return null
                    (input.secrets + input.channel + input.scope.accessId.toString())
                        .forEach { if (!add(it)) return null }
                    var scanned = 0
                    // Breadth-first walk over the rows. More than 4096 visited nodes, 256 keys in
                    // an object, 2000 array entries or 4096 queued nodes makes create return null.
                    val queue = ArrayDeque<Any>().apply { add(input.rows) }
                    while (queue.isNotEmpty()) {
                        if (++scanned > 4096) return null
                        when (val current = queue.removeFirst()) {
                            is JSONObject -> {
                                if (current.length() > 256) return null
                                val keys = current.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    val value = current.opt(key)
                                    if (value == null || value == JSONObject.NULL) continue
                                    if (key.lowercase(Locale.ROOT) in PRIVATE_FIELDS) {
                                        // A private-named key holding a non-scalar, such as an
                                        // object or a double, makes create return null.
                                        val rendered = scalar(value) ?: return null
                                        if (!add(rendered)) return null
                                    }
                                    if (value is JSONObject || value is JSONArray) queue.add(value)
                                }
                            }
                            is JSONArray -> {
                                if (current.length() > 2000) return null
                                for (index in 0 until current.length()) {
                                    val value = current.opt(index)
                                    if (value is JSONObject || value is JSONArray) queue.add(value)
                                }
                            }
                        }
                        if (queue.size > 4096) return null
                    }
                    return InspectionPrivacy(values)
                }
            }
        }
    }

    // A record over 3500 bytes, or one that would pass MAX_BYTES, is dropped uncounted. The bytes
    // are counted before sink runs, so a failing sink still uses up budget.
    private fun emit(record: JSONObject): Boolean {
        val encoded = record.toString()
        val bytes = encoded.toByteArray(Charsets.UTF_8).size
        if (bytes > 3_500 || bytesWritten + bytes > MAX_BYTES) return false
        bytesWritten += bytes
        return try {
            sink(encoded)
            true
        } catch (e: Exception) {
            false
        }
    }
}
