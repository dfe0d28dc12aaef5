/*
 * Records the time fields of EPG rows from the short and bulk Stalker endpoints in a shared,
 * bounded map, then pairs the same event across the two endpoints and writes JSON comparison
 * records to the sink. A caller gets a batch from batch(), feeds it rows through observe(), and
 * closes it once with finish(). Those calls, clear() and providerContext() all lock the outer
 * instance, so the observations, the per-channel batch ids, the comparison hashes and the record
 * counters are shared across batches one call at a time. clear() advances generation, which makes
 * every batch opened before it ignore later calls. Every record goes through emit(), which caps
 * both the number of records and their size.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded, privacy-filtered diagnostics that compare the time fields reported
 * for the same event by the short and bulk Stalker EPG endpoints.
 */
internal class SafeStalkerEpgTimeDiagnostics(
    private val sink: (String) -> Unit
) : StalkerEpgTimeDiagnostics {
    /**
     * Constant true; this implementation has no disabled mode.
     */
    override val enabled: Boolean = true

    /**
     * Covers one response from one endpoint. batchId orders batches so that newer rows for a
     * channel replace older ones, and batchGeneration binds the batch to the state as it was
     * before the next clear().
     */
    private inner class Batch(
        private val endpoint: String,
        private val batchGeneration: Long,
        private val batchId: Long
    ) : StalkerEpgTimeBatch {
        /**
         * Keys in the shared observations map that this batch added or saw again, in insertion
         * order; finish() compares only these.
         */
        private val touched = linkedSetOf<String>()
        private val channelsSeen = hashSetOf<String>()
        /**
         * Channels for which a newer batch already holds slots; every later row of such a channel
         * in this batch is skipped.
         */
        private val supersededChannels = hashSetOf<String>()
        /**
         * Holds the first three observations built, whether or not they can be stored or matched;
         * they are emitted as time_sample records.
         */
        private val samples = ArrayList<TimeObservation>(3)
        /**
         * Counts rows dropped by privacy checks, caps or exceptions; reported in the batch
         * summary.
         */
        private var withheld = 0
        private var finished = false
        /**
         * Counts every row that passes the finished and generation check, including rows later
         * withheld.
         */
        private var seen = 0
        override fun observe(
            row: JSONObject,
            channelId: String,
            event: EpgEvent?,
            selectedStartField: String?,
            selectedEndField: String?,
            secrets: List<String>
        ): Unit = synchronized(this@SafeStalkerEpgTimeDiagnostics) {
            // Rows that arrive after finish() or after clear() are ignored and not counted.
            if (finished || batchGeneration != generation) return@synchronized
            seen++
            try {
                // When Privacy.of returns null the row cannot be screened, so it is dropped as
                // withheld.
                val privacy = Privacy.of(row, secrets) ?: run { withheld++; return@synchronized }
                // Channel ids must be 1 to 20 digits and must not match a secret; "1234" passes
                // and "ch12" is withheld.
                if (!NUMERIC_ID.matches(channelId) || privacy.contains(channelId)) {
                    withheld++
                    return@synchronized
                }
                val channelKey = "$endpoint|$channelId"
                val knownBatch = latestChannelBatch[channelKey]
                // A newer batch already reported this channel.
                if (knownBatch != null && knownBatch > batchId) {
                    return@synchronized
                }
                // A channel never seen before is withheld once the map already tracks
                // MAX_OBSERVATIONS channels; no existing entry is evicted.
                if (knownBatch == null && latestChannelBatch.size >= MAX_OBSERVATIONS) {
                    withheld++
                    return@synchronized
                }
                // Older batches returned above, so this entry is only ever overwritten with an
                // equal or higher batch id.
                latestChannelBatch[channelKey] = batchId
                if (channelId in supersededChannels) return@synchronized
                // First row of this channel in the batch: yield to newer batches, replace older ones.
                if (channelsSeen.add(channelId)) {
                    if (observations.values.any {
                            it.observation.endpoint == endpoint &&
                                it.observation.channelId == channelId &&
                                it.batchId > batchId
                        }
                    ) {
                        supersededChannels.add(channelId)
                        return@synchronized
                    }
                    // Runs only on the channel's first row in this batch, so later rows never
                    // remove slots that this batch itself just stored.
                    observations.entries.removeAll {
                        it.value.observation.endpoint == endpoint &&
                            it.value.observation.channelId == channelId &&
                            it.value.batchId < batchId
                    }
                }
                // Records only the time fields present in the row, each passed through
                // privacy.time; a value whose raw part is null stays in the map.
                val values = TIME_FIELDS.filter { row.has(it) }.associateWith { privacy.time(row.opt(it)) }
                // Uses the parsed event's id first, or else the first non-empty string or number
                // among id, event_id and program_id. The result is dropped if it fails PROVIDER_ID
                // or matches a secret.
                val eventId = (event?.eventId ?: listOf("id", "event_id", "program_id").firstNotNullOfOrNull {
                    (row.opt(it) as? String ?: (row.opt(it) as? Number)?.toString())?.takeIf { value -> value.isNotEmpty() }
                })?.takeIf { PROVIDER_ID.matches(it) && !privacy.contains(it) }
                // Numeric ids are kept as they are and all other ids only as a SHA-256 hash; "987"
                // stays readable and "ab-1" is hashed.
                val numericEventId = eventId?.takeIf { NUMERIC_ID.matches(it) }
                val eventIdHash = eventId?.takeIf { !NUMERIC_ID.matches(it) }?.sha256()
                // name wins over title, and an empty name falls back to title.
                val rawTitle = (row.opt("name") as? String ?: "").ifEmpty { row.opt("title") as? String ?: "" }
                // Drops titles that are over 1024 characters, match a secret, or contain a URL
                // scheme, "@", a MAC-like byte sequence or a token=/password:-style pair; only the
                // hash of a kept title is stored.
                val title = rawTitle.takeIf { it.isNotEmpty() && it.length <= 1024 && !privacy.contains(it) && !SENSITIVE_TEXT.containsMatchIn(it) }
                val titleHash = title?.sha256()
                // Selected field names are kept only if listed in TIME_FIELDS. The event instants
                // are kept only if privacy does not block them and the selected field had a raw
                // value.
                val observation = TimeObservation(
                    endpoint, channelId, numericEventId,
                    titleHash, values, selectedStartField?.takeIf(TIME_FIELDS::contains),
                    selectedEndField?.takeIf(TIME_FIELDS::contains),
                    event?.startInstant?.takeIf { !privacy.blocks(it) && selectedStartField !=
                        null && values[selectedStartField]?.raw != null },
                    event?.endInstant?.takeIf { !privacy.blocks(it) && selectedEndField !=
                        null && values[selectedEndField]?.raw != null },
                    eventIdHash = eventIdHash
                )
                if (samples.size < 3) samples.add(observation)
                // An observation without an identity is neither stored nor compared; it may still
                // be among the samples.
                val id = observation.identity ?: return@synchronized
                val key = "$endpoint|$id"
                val previous = observations[key]
                // Seeing the same key again with different content marks the slot ambiguous, and
                // finish() then refuses to compare it; an identical repeat changes nothing.
                if (previous != null) {
                    if (previous.observation != observation) {
                        previous.ambiguous = true
                    }
                    touched.add(key)
                } else if (observations.size < MAX_OBSERVATIONS) {
                    observations[key] = TimeSlot(observation, batchId)
                    touched.add(key)
                } else {
                    withheld++
                }
            } catch (_: Exception) {
                // Any failure while handling a row counts as withheld, and the batch keeps
                // accepting rows.
                withheld++
            }
        }
        override fun finish() = synchronized(this@SafeStalkerEpgTimeDiagnostics) {
            // finish() does its work once; a second call, or a call after clear(), emits nothing,
            // not even the summary.
            if (finished || batchGeneration != generation) return@synchronized
            finished = true
            try {
                samples.forEach { emit(it.json().put("stage", "time_sample")) }
                val other = if (endpoint == SHORT) BULK else SHORT
                // Groups the other endpoint's slots by fallback key, for matching events that have
                // no provider id.
                val otherByFallback = observations.values.filter { it.observation.endpoint == other && it.observation.fallback != null }.groupBy { it.observation.fallback }
                // Counts this endpoint's slots per fallback key across all batches, because a
                // fallback match needs exactly one slot on each side.
                val ownFallbackCount = observations.values.filter { it.observation.endpoint == endpoint && it.observation.fallback != null }.groupingBy { it.observation.fallback }.eachCount()
                var matched = 0
                var refused = 0
                touched.forEach { key ->
                    if (matched >= MAX_COMPARISONS_PER_BATCH || records >= MAX_RECORDS) return@forEach
                    // Skips slots that a newer batch has replaced since they were touched.
                    val ownSlot = observations[key]?.takeIf { it.batchId == batchId }
                        ?: return@forEach
                    if (ownSlot.ambiguous) { refused++; return@forEach }
                    val own = ownSlot.observation
                    // A direct counterpart lookup needs a provider event id, plain or hashed;
                    // without one only the fallback path can match.
                    val counterpart = if (own.eventId == null && own.eventIdHash == null) {
                        null
                    } else {
                        observations["$other|${own.identity}"]
                    }
                    val method: String
                    val candidate = if (counterpart != null) {
                        if (counterpart.ambiguous) {
                            refused++
                            return@forEach
                        }
                        method = "channel_and_provider_event_id"
                        counterpart
                    } else {
                        val fallback = own.fallback ?: return@forEach
                        val fallbackMatches = otherByFallback[fallback] ?: return@forEach
                        // The fallback is refused unless it is unique on both sides and not
                        // ambiguous; two bulk events with the same fallback key count as refused.
                        if (fallbackMatches.size != 1 ||
                            ownFallbackCount[fallback] != 1 ||
                            fallbackMatches.single().ambiguous
                        ) {
                            refused++
                            return@forEach
                        }
                        method = "title_hash_and_duration_diagnostic_only"
                        fallbackMatches.single()
                    }
                    val shortObs = if (endpoint == SHORT) own else candidate.observation
                    val bulkObs = if (endpoint == BULK) own else candidate.observation
                    // Both sides need a start and an end; otherwise the pair is skipped without
                    // counting it as refused.
                    if (shortObs.start == null || shortObs.end == null || bulkObs.start == null || bulkObs.end == null) return@forEach
                    val shortJson = shortObs.json()
                    val bulkJson = bulkObs.json()
                    // Hashes both serialized sides together with the method, so a pair reported
                    // first from the short batch and later from the bulk batch is emitted only
                    // once.
                    val comparisonId = ("$shortJson$bulkJson$method").sha256()
                    // Once MAX_RECORDS hashes are held, no new comparison is emitted until
                    // clear().
                    if (emittedComparisons.size < MAX_RECORDS &&
                        emittedComparisons.add(comparisonId)
                    ) {
                        // Deltas are bulk minus short, in seconds; a bulk start of 10:00:30
                        // against a short start of 10:00:00 gives 30.0.
                        val comparison = JSONObject().put("stage", "matched_event")
                            .put("match_method", method)
                            .put("channel_id", shortObs.channelId)
                            .put("short", shortObs.json())
                            .put("bulk", bulkObs.json())
                            .put("delta_start_seconds_bulk_minus_short", (bulkObs.start.toEpochMilli() - shortObs.start.toEpochMilli()) / 1000.0)
                            .put("delta_end_seconds_bulk_minus_short", (bulkObs.end.toEpochMilli() - shortObs.end.toEpochMilli()) / 1000.0)
                            .put("normalization_changed", false)
                        // matched counts only comparisons that emitComparison() accepted.
                        if (emitComparison(comparison, shortObs, bulkObs, comparisonId)) {
                            matched++
                        }
                    }
                }
                // Sent even when nothing matched; observations_retained is the size of the shared
                // map across all batches.
                emit(JSONObject().put("stage", "batch_summary").put("endpoint", endpoint)
                    .put("records_observed", seen)
                    .put("observations_retained", observations.size)
                    .put("matched_events", matched)
                    .put("ambiguous_matches_refused", refused)
                    .put("observations_withheld_or_limited", withheld)
                    .put("normalization_changed", false))
            } catch (_: Exception) {
            }
            // Only this batch's sets are released; the shared observations stay so that later
            // batches of the other endpoint can match against them.
            samples.clear()
            touched.clear()
            channelsSeen.clear()
            supersededChannels.clear()
        }
    }
    /**
     * Keyed "endpoint|identity", insertion-ordered, and shared by every batch until clear().
     */
    private val observations = linkedMapOf<String, TimeSlot>()
    /**
     * Maps "endpoint|channelId" to the highest batch id that has claimed that channel.
     */
    private val latestChannelBatch = hashMapOf<String, Long>()
    /**
     * Hashes of comparisons already emitted, used to drop repeats.
     */
    private val emittedComparisons = hashSetOf<String>()
    private var nextBatchId = 0L
    /**
     * Records sent to the sink since the last clear(); capped at MAX_RECORDS.
     */
    private var records = 0
    /**
     * Records dropped since the last one sent; attached to the next record that goes out, then
     * reset.
     */
    private var suppressed = 0L
    private var generation = 0L
    /**
     * Unknown endpoints get the no-op batch. Batch ids start at 1 and only grow, including across
     * clear().
     */
    override fun batch(endpoint: String): StalkerEpgTimeBatch = synchronized(this) {
        if (endpoint !in ENDPOINTS) StalkerEpgTimeBatch.NONE else Batch(
            endpoint,
            generation,
            ++nextBatchId
        )
    }
    /**
     * Channel ids that are not 1 to 20 digits get the no-op comparison.
     */
    override fun timezoneComparison(channelId: String): StalkerEpgZoneComparison =
        if (NUMERIC_ID.matches(channelId)) SafeStalkerEpgZoneComparison(channelId, sink) else StalkerEpgZoneComparison.NONE
    /**
     * nextBatchId is kept, so newer batches still outrank older ones after a clear.
     */
    @Synchronized
    override fun clear() { observations.clear(); latestChannelBatch.clear(); emittedComparisons.clear(); records = 0; suppressed = 0L; generation++ }

    @Synchronized
    override fun providerContext(
        endpoint: String,
        payload: JSONObject,
        secrets: List<String>
    ) {
        // Only the two EPG endpoints, get_profile and handshake are examined.
        if (endpoint !in CONTEXT_ENDPOINTS) return
        try {
            // Examines the root, js, server_info and js.server_info objects, in that order.
            val containers = linkedMapOf("root" to payload)
            payload.optJSONObject("js")?.let { containers["js"] = it }
            payload.optJSONObject("server_info")?.let { containers["server_info"] = it }
            payload.optJSONObject("js")?.optJSONObject("server_info")?.let {
                containers["js.server_info"] = it
            }
            // Screening covers every container at once; a null result drops the whole context.
            val privacy = Privacy.context(containers.values, secrets) ?: return
            val values = JSONArray()
            containers.forEach { (name, container) ->
                CONTEXT_FIELDS.forEach { field ->
                    if (container.has(field)) {
                        // Only string and number values are used; objects, arrays and booleans are
                        // skipped.
                        val raw = when (val value = container.opt(field)) {
                            is String, is Number -> value.toString()
                            else -> return@forEach
                        }
                        // Values over 80 characters or matching a secret are dropped.
                        if (raw.length > 80 || privacy.contains(raw)) return@forEach
                        val item = JSONObject().put("container", name).put("field", field)
                            .put("interpretation", "observed_not_trusted_for_conversion")
                        when (field) {
                            in ZONE_FIELDS -> {
                                // The value must look like a zone name and parse with ZoneId.of;
                                // "Europe/Berlin" is kept and "+02:00" fails the pattern.
                                if (!Regex("[A-Za-z][A-Za-z0-9_+./-]{0,63}").matches(raw)) return@forEach
                                try { ZoneId.of(raw) } catch (_: Exception) { return@forEach }
                                item.put("kind", "zone_id").put("value", raw)
                            }
                            in OFFSET_FIELDS -> {
                                val numericValue = raw.toLongOrNull() ?: return@forEach
                                // Kept only within plus or minus 86400, for example 7200; whether
                                // the unit is seconds or minutes is not known.
                                if (numericValue !in -86_400L..86_400L) return@forEach
                                item.put("kind", "numeric_offset_unit_unconfirmed")
                                    .put("value", numericValue)
                            }
                            else -> {
                                // Any other field is handled as a time value and is dropped when
                                // it has no raw part.
                                val time = privacy.time(container.opt(field))
                                if (time.raw == null) return@forEach
                                item.put("value", time.json())
                            }
                        }
                        values.put(item)
                    }
                }
            }
            // Nothing is emitted when every field was filtered out.
            if (values.length() > 0) {
                emit(
                    JSONObject().put("stage", "provider_time_context")
                        .put("endpoint", endpoint)
                        .put("contexts", values)
                )
            }
        } catch (_: Exception) {
            // Context diagnostics are best-effort; failures are ignored.
        }
    }

    /**
     * Emits the comparison, splitting it into source records when it is too large.
     * Returns false if there is no room left for the split records.
     */
    private fun emitComparison(
        comparison: JSONObject,
        short: TimeObservation,
        bulk: TimeObservation,
        comparisonId: String
    ): Boolean {
        // Measured before emit() adds schema, privacy_bounded and possibly records_suppressed.
        val comparisonBytes = comparison.toString().toByteArray(Charsets.UTF_8).size
        // Margin below MAX_RECORD_BYTES for the fields emit() adds.
        if (comparisonBytes <= 3_340) {
            emit(comparison)
            return true
        }
        // Splitting needs three record slots; at 510 records already sent the comparison is
        // counted as suppressed and false is returned.
        if (records > MAX_RECORDS - 3) { suppressed++; return false }
        emit(short.json().put("stage", "matched_event_source").put("comparison_id", comparisonId))
        emit(bulk.json().put("stage", "matched_event_source").put("comparison_id", comparisonId))
        // The two sides go out as separate records first, and the remaining comparison refers to
        // them by comparison_id.
        comparison.remove("short")
        comparison.remove("bulk")
        emit(comparison.put("comparison_id", comparisonId).put("source_records", 2))
        return true
    }

    private fun emit(record: JSONObject) {
        try {
            // At the record cap the record is dropped and counted.
            if (records >= MAX_RECORDS) { suppressed++; return }
            record.put("schema", 1).put("privacy_bounded", true)
            // Tells the reader how many records were lost just before this one.
            if (suppressed > 0L) record.put("records_suppressed", suppressed)
            val text = record.toString()
            val byteCount = text.toByteArray(Charsets.UTF_8).size
            // Oversized records are dropped and counted instead of being cut short.
            if (byteCount > MAX_RECORD_BYTES) { suppressed++; return }
            // The counter grows and the suppressed count resets only after a record passes every
            // check.
            records++
            suppressed = 0L
            sink(text)
        } catch (_: Exception) { }
    }

    companion object {
        const val SHORT = "get_short_epg"
        const val BULK = "get_epg_info"
        /**
         * Total records allowed between clear() calls, across all batches.
         */
        const val MAX_RECORDS = 512
        /**
         * Upper bound in UTF-8 bytes for one serialized record.
         */
        const val MAX_RECORD_BYTES = 3_500
        const val MAX_COMPARISONS_PER_BATCH = 64
        const val MAX_OBSERVATIONS = 8192
        val ENDPOINTS = setOf(SHORT, BULK)
        val CONTEXT_ENDPOINTS = ENDPOINTS + setOf("get_profile", "handshake")
        val TIME_FIELDS = listOf(
            "start_timestamp", "stop_timestamp", "time", "time_to", "start", "end",
            "start_time", "end_time", "timestamp"
        )
        val ZONE_FIELDS = setOf(
            "timezone", "time_zone", "server_timezone", "default_timezone"
        )
        val OFFSET_FIELDS = setOf(
            "timezone_diff", "timezone_offset", "gmt_offset", "gmtoffset"
        )
        val CONTEXT_FIELDS = ZONE_FIELDS + OFFSET_FIELDS + setOf(
            "server_time", "current_time", "timestamp", "time_now"
        )
        /**
         * Matches 1 to 20 ASCII digits, used for channel ids and plain event ids.
         */
        val NUMERIC_ID = Regex("[0-9]{1,20}")
        val PROVIDER_ID = Regex("[A-Za-z0-9_.:-]{1,128}")
        /**
         * Case-insensitive patterns whose presence makes a title unusable.
         */
        val SENSITIVE_TEXT = Regex("(?i)://|@|(?:[0-9a-f]{2}:){5}[0-9a-f]{2}|(?:token|password|cookie|authorization|device.?id|serial)\\s*[:=]")
    }
}
