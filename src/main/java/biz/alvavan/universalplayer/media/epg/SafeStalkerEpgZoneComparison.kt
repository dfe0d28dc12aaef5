/*
 * Collects bounded, privacy-filtered evidence on how one channel's EPG rows differ between UTC and
 * America/Toronto requests to two endpoints, and writes it to the sink as JSON text. Each accepted
 * endpoint/timezone pair gets one Evidence entry. Rows reach it through the batch from batch();
 * that batch's finish() and requestFinished() then close it. Every row and protectSecrets call
 * widens one shared privacy union, and each change bumps a generation counter. The outer finish()
 * runs once: it rechecks retained observations against the final union, emits per-response,
 * per-match and per-endpoint records, then clears all state under the instance lock.
 */
package biz.alvavan.universalplayer.media.epg

import org.json.JSONObject

/**
 * channelId selects which rows count; sink receives each emitted record as one string and is
 * called while this instance's lock is held.
 */
internal class SafeStalkerEpgZoneComparison(
    private val channelId: String,
    private val sink: (String) -> Unit,
) : StalkerEpgZoneComparison {
    /**
     * Records handed to the sink so far, capped by MAX_RECORDS; records dropped for size are not
     * counted.
     */
    private var emitted = 0
    private var finished = false
    /**
     * Once set, nothing clears it: channel_id is left out of every record and
     * observations_retained reports zero.
     */
    private var channelWithheld = false
    /**
     * Set when a merge yields null; later merges are then skipped and the union stays null.
     */
    private var privacySaturated = false
    /**
     * Incremented on every union change; hashed identities remember the value current at insertion
     * so finish can tell whether the union grew afterwards.
     */
    private var privacyGeneration = 0L
    /**
     * Null means the union saturated, or that finish has cleared it.
     */
    private var privacyUnion: Privacy? = Privacy.context(emptyList(), emptyList())
    /**
     * Keyed by "endpoint|timezone"; finish reads entries by walking the fixed ENDPOINTS and ZONES
     * lists, not this map's order.
     */
    private val evidence = linkedMapOf<String, Evidence>()

    @Synchronized
    override fun protectSecrets(secrets: List<String>) {
        // Ignored after finish, since the union is cleared then.
        if (!finished) mergePrivacy(Privacy.context(emptyList(), secrets))
    }

    /**
     * A null from either side saturates the union. A new instance from merge counts as a change.
     * The same instance returned means nothing was added.
     */
    private fun mergePrivacy(additional: Privacy?) {
        if (privacySaturated) return
        val merged = privacyUnion?.let { existing -> additional?.let(existing::merge) }
        when {
            // Saturation discards every retained observation and withholds the channel, because
            // nothing further can be checked.
            merged == null -> {
                privacySaturated = true
                privacyUnion = null
                channelWithheld = true
                evidence.values.forEach { item ->
                    item.observations.clear()
                    item.privacyGenerations.clear()
                }
            }
            // Reference comparison, so a merge that returns the existing instance leaves the
            // generation untouched.
            merged !== privacyUnion -> {
                privacyUnion = merged
                privacyGeneration++
            }
        }
    }

    @Synchronized
    override fun batch(endpoint: String, timezone: String): StalkerEpgTimeBatch {
        // Unknown endpoints or zones, and calls after finish, get the no-op batch.
        if (finished || !accepted(endpoint, timezone)) return StalkerEpgTimeBatch.NONE
        val key = "$endpoint|$timezone"
        // One batch per pair: a key already present, even one created by requestFinished, gets the
        // no-op batch. So batch must precede requestFinished for a pair.
        if (evidence.containsKey(key)) return StalkerEpgTimeBatch.NONE
        val result = Evidence()
        evidence[key] = result
        return object : StalkerEpgTimeBatch {
            /**
             * After this batch's finish, further observe calls are dropped.
             */
            private var closed = false
            override fun observe(
                row: JSONObject,
                channelId: String,
                event: EpgEvent?,
                selectedStartField: String?,
                selectedEndField: String?,
                secrets: List<String>,
            ): Unit = synchronized(this@SafeStalkerEpgZoneComparison) {
                // The channelId parameter shadows the field, hence the qualified name; rows for
                // other channels are not counted at all.
                if (finished || closed || channelId != this@SafeStalkerEpgZoneComparison.channelId) return@synchronized
                // Counted before any filtering, so rejected rows still appear in
                // records_observed_for_channel.
                result.rows++
                try {
                    // The row's own sensitive values join the union before it is tested, so the
                    // row is checked against itself too.
                    mergePrivacy(Privacy.of(row, secrets))
                    val privacy = privacyUnion
                    if (privacy == null) { result.withheld++; return@synchronized }
                    // A private channel id withholds the whole channel, not only this row.
                    if (privacy.contains(channelId)) { channelWithheld = true; result.withheld++; return@synchronized }
                    // event.eventId wins when non-null. Only when it is null does this try id,
                    // event_id, then program_id, taking the first non-empty String or Number. The
                    // result must match PROVIDER_ID and not be private, or the row is withheld. A
                    // rejected event id is never replaced by a row field.
                    val eventId = (event?.eventId ?: listOf("id", "event_id", "program_id")
                        .firstNotNullOfOrNull { name ->
                            row.opt(name)
                                ?.takeIf { it is String || it is Number }
                                ?.toString()
                                ?.takeIf { it.isNotEmpty() }
                        })
                        ?.takeIf { candidate ->
                            SafeStalkerEpgTimeDiagnostics.PROVIDER_ID.matches(candidate) &&
                                !privacy.contains(candidate)
                        } ?: run { result.withheld++; return@synchronized }
                    // Numeric ids are kept as they are and keyed "id|<id>"; any other id is kept
                    // only as its SHA-256 digest under "id_hash|<digest>". For example, 4711 gives
                    // key id|4711 and no digest.
                    val providerId = eventId.takeIf(SafeStalkerEpgTimeDiagnostics.NUMERIC_ID::matches)
                    val digest = eventId
                        .takeIf { !SafeStalkerEpgTimeDiagnostics.NUMERIC_ID.matches(it) }
                        ?.let(::sha256)
                    val identity = providerId?.let { "id|$it" } ?: "id_hash|$digest"
                    val existing = result.observations[identity]
                    // The cap counts distinct identities: with 16 retained, a new identity is
                    // limited, but repeats of a retained one still reach the duplicate check.
                    if (existing == null && result.observations.size >= MAX_EVENTS_PER_RESPONSE) {
                        result.limited++; return@synchronized
                    }
                    val values = linkedMapOf<String, TimeValue>()
                    // Every known time field present in the row is recorded after passing through
                    // privacy.time.
                    SafeStalkerEpgTimeDiagnostics.TIME_FIELDS.forEach { name ->
                        if (row.has(name)) values[name] = privacy.time(row.opt(name))
                    }
                    // Caller-supplied field names are kept only if they are known time fields, so
                    // arbitrary keys never reach the output.
                    val boundedStartField =
                        selectedStartField?.takeIf(SafeStalkerEpgTimeDiagnostics.TIME_FIELDS::contains)
                    val boundedEndField =
                        selectedEndField?.takeIf(SafeStalkerEpgTimeDiagnostics.TIME_FIELDS::contains)
                    // The parsed start survives only if the union does not block it and its source
                    // field was recorded with a raw value; end follows the same rule.
                    val start = event?.startInstant?.takeIf {
                        !privacy.blocks(it) && boundedStartField?.let(values::get)?.raw != null
                    }
                    val end = event?.endInstant?.takeIf {
                        !privacy.blocks(it) && boundedEndField?.let(values::get)?.raw != null
                    }
                    val observation = TimeObservation(
                        endpoint,
                        channelId,
                        providerId,
                        null,
                        values,
                        boundedStartField,
                        boundedEndField,
                        start,
                        end,
                        digest,
                    )
                    // The first sighting stores the observation together with the generation it
                    // was checked under.
                    if (existing == null) {
                        result.observations[identity] = TimeSlot(observation, 0L)
                        result.privacyGenerations[identity] = privacyGeneration
                    } else {
                        // A repeat that differs in any recorded value marks the identity
                        // ambiguous, and finish then refuses it for matching.
                        result.duplicates++
                        if (existing.observation != observation) existing.ambiguous = true
                    }
                } catch (_: Exception) {
                    result.withheld++
                }
            }

            /**
             * A second finish, or one after the outer finish, changes nothing.
             */
            override fun finish() = synchronized(this@SafeStalkerEpgZoneComparison) {
                if (finished || closed) return@synchronized
                closed = true
                result.complete = true
            }
        }
    }

    @Synchronized
    override fun requestFinished(endpoint: String, timezone: String, error: String?) {
        if (finished || !accepted(endpoint, timezone)) return
        // Creates the entry when no batch was opened, so the request still reports a failed or
        // incomplete status.
        val item = evidence.getOrPut("$endpoint|$timezone") { Evidence() }
        // Only the first report per pair counts.
        if (item.finished) return
        item.finished = true
        // Known codes pass through; any other non-null text becomes UNRECOGNIZED_ERROR, and null
        // stays null.
        item.error = error?.takeIf { it in ERRORS } ?: error?.let { "UNRECOGNIZED_ERROR" }
    }

    @Synchronized
    override fun finish() {
        if (finished) return
        // Set first so every other entry point becomes a no-op, even if the report below throws.
        finished = true
        try {
            // Runs before any record is built, so counts and samples reflect the final union.
            revalidateRetainedObservations()
        var matches = 0
        var endpointsCompared = 0
        ENDPOINTS.forEach { endpoint ->
            ZONES.forEach { timezone ->
                val item = evidence["$endpoint|$timezone"]
                // An error outranks completeness; success needs both the batch finish and
                // requestFinished.
                val status = when {
                    item == null -> "not_requested"
                    item.error != null -> "failed"
                    item.finished && item.complete -> "success"
                    else -> "incomplete"
                }
                // One record per endpoint and zone, four in all, including pairs never requested.
                emit(base("timezone_probe_response").put("endpoint", endpoint).put("request_timezone", timezone)
                    .put("status", status).put("records_observed_for_channel", item?.rows ?: 0)
                    .put("observations_retained", if (channelWithheld) 0 else item?.observations?.size ?: 0)
                    .put("observations_withheld", item?.withheld ?: 0)
                    .put("observations_limited", item?.limited ?: 0)
                    .put("duplicate_ids_observed", item?.duplicates ?: 0)
                    .apply { item?.error?.let { put("error", it) } })
            }
            val utc = evidence["$endpoint|UTC"]
            val toronto = evidence["$endpoint|America/Toronto"]
            // A pair is compared only when both zones finished, completed and reported no error,
            // and the channel is not withheld.
            val pairComplete = !channelWithheld && listOf(utc, toronto).all {
                it != null && it.finished && it.complete && it.error == null
            }
            var common = 0
            var pairMatches = 0
            var ambiguous = 0
            var missingNormalizedTimes = 0
            var limited = 0
            if (pairComplete) {
                endpointsCompared++
                utc!!.observations.forEach { (key, utcSlot) ->
                    val torontoSlot = toronto!!.observations[key] ?: return@forEach
                    common++
                    if (utcSlot.ambiguous || torontoSlot.ambiguous) {
                        ambiguous++
                        return@forEach
                    }
                    // Past four matches for this endpoint, further common ids are only counted.
                    if (pairMatches >= MAX_MATCHES_PER_ENDPOINT) {
                        limited++
                        return@forEach
                    }
                    val utcObservation = utcSlot.observation
                    val torontoObservation = torontoSlot.observation
                    // The digest links the matched record to its two source records through
                    // comparison_id.
                    val fingerprint = sha256("$endpoint|${utcObservation.identity}|${utcObservation.json()}|${torontoObservation.json()}")
                    source(utcObservation, "UTC", fingerprint)
                    source(torontoObservation, "America/Toronto", fingerprint)
                    // Deltas need start and end on both sides; without them the match is still
                    // emitted but counted in missingNormalizedTimes.
                    val comparable = utcObservation.start != null && utcObservation.end != null &&
                        torontoObservation.start != null && torontoObservation.end != null
                    // Raw equality is reported only when some value exists and every recorded
                    // value on both sides kept its raw form.
                    val rawComparable = (utcObservation.values.values + torontoObservation.values.values)
                        .let { it.isNotEmpty() && it.all { value -> value.raw != null } }
                    if (!comparable) missingNormalizedTimes++
                    emit(base("timezone_matched_event").put("endpoint", endpoint)
                        .put("comparison_id", fingerprint)
                        .put("match_method", "channel_and_provider_event_id")
                        .put("normalized_comparison_available", comparable)
                        .put("raw_comparison_available", rawComparable)
                        .apply {
                            if (rawComparable) put("raw_time_fields_equal", utcObservation.values == torontoObservation.values)
                        }
                        .apply {
                            if (comparable) {
                                // Toronto minus UTC in seconds: a Toronto start of 1_000_000 ms
                                // and a UTC start of 982_000 ms give 18.0.
                                put("delta_start_seconds_toronto_minus_utc", (torontoObservation.start!!.toEpochMilli() - utcObservation.start!!.toEpochMilli()) / 1000.0)
                                put("delta_end_seconds_toronto_minus_utc", (torontoObservation.end!!.toEpochMilli() - utcObservation.end!!.toEpochMilli()) / 1000.0)
                            }
                        })
                    pairMatches++
                    matches++
                }
            }
            // With no match, the first non-ambiguous observation from each zone is emitted as a
            // sample.
            if (pairComplete && pairMatches == 0) {
                listOf("UTC" to utc, "America/Toronto" to toronto).forEach { (timezone, item) ->
                    item!!.observations.values.firstOrNull { !it.ambiguous }?.let { slot ->
                        emit(slot.observation.json().put("stage", "timezone_unmatched_sample")
                            .put("request_timezone", timezone).put("sample_only", true))
                    }
                }
            }
            // Reasons are tested from the broadest cause down, so saturation masks every later
            // reason.
            emit(base("timezone_endpoint_comparison").put("endpoint", endpoint)
                .put("status", if (pairMatches > 0) "matched_events_observed" else "inconclusive")
                .put("common_event_ids", common).put("matched_events", pairMatches)
                .put("ambiguous_matches_refused", ambiguous)
                .put("matched_events_without_normalized_times", missingNormalizedTimes)
                .put("comparisons_limited", limited)
                .put("reason", when {
                    privacySaturated -> "privacy_inventory_saturated"
                    channelWithheld -> "privacy_withheld"
                    !pairComplete -> "response_pair_incomplete"
                    common == 0 -> "no_common_event_id_in_bounded_sample"
                    pairMatches == 0 -> "ambiguous_event_identity"
                    else -> "evidence_only_no_correction_applied"
                }))
        }
            // With these constants at most 31 records arise: four response records; per endpoint
            // up to 13 (four matches of three records, plus the comparison); then this summary. So
            // the cap of 40 is not reached.
            emit(base("timezone_probe_summary")
                .put("status", if (matches > 0) "comparison_observed" else "inconclusive")
                .put("endpoints_compared", endpointsCompared).put("matched_events", matches)
                .put("max_events_retained_per_response", MAX_EVENTS_PER_RESPONSE)
                .put("max_matches_per_endpoint", MAX_MATCHES_PER_ENDPOINT)
                .put("privacy_inventory_saturated", privacySaturated)
                .put("cache_write", false).put("correction_applied", false))
        } catch (_: Exception) {
            evidence.clear()
            privacyUnion = null
        } finally {
            // Evidence and union are released in every case, so no observation outlives the
            // report.
            evidence.clear()
            privacyUnion = null
        }
    }

    private fun revalidateRetainedObservations() {
        // A null union means saturation, which already emptied every observation.
        val privacy = privacyUnion ?: return
        // Only a now-blocked channel can invalidate an already accepted channel.
        if (privacy.contains(channelId)) channelWithheld = true
        if (channelWithheld) {
            evidence.values.forEach { item ->
                item.observations.clear()
                item.privacyGenerations.clear()
            }
            return
        }
        evidence.values.forEach { item ->
            val iterator = item.observations.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val previous = entry.value.observation
                // Numeric ids can be tested against the final union directly.
                val providerIdSensitive = previous.eventId?.let(privacy::contains) == true
                // A hashed id cannot be retested, so it is dropped whenever the union changed
                // after it was stored.
                val digestSensitive =
                    previous.eventIdHash != null &&
                    item.privacyGenerations[entry.key] != privacyGeneration
                if (providerIdSensitive || digestSensitive) {
                    iterator.remove()
                    item.withheld++
                    continue
                }
                val previousValues = previous.values
                // Time values are re-derived from their raw form under the final union, keeping
                // their original JSON type; values without raw stay as they were.
                val values = previousValues.mapValues { (_, value) ->
                    value.raw?.let(privacy::time)?.copy(jsonType = value.jsonType) ?: value
                }
                // Start and end are gated again as in observe, using the stored field names.
                val start = previous.start?.takeIf {
                    !privacy.blocks(it) && previous.startField?.let(values::get)?.raw != null
                }
                val end = previous.end?.takeIf {
                    !privacy.blocks(it) && previous.endField?.let(values::get)?.raw != null
                }
                val next = previous.copy(values = values, start = start, end = end)
                // Any change counts the observation as withheld once, while the reduced form is
                // kept.
                if (next != previous) {
                    entry.setValue(entry.value.copy(observation = next))
                    item.withheld++
                }
            }
        }
    }

    private fun base(stage: String) = JSONObject().put("stage", stage).apply {
        if (!channelWithheld) put("channel_id", channelId)
    }

    private fun source(observation: TimeObservation, timezone: String, comparisonId: String) {
        emit(observation.json().put("stage", "timezone_matched_event_source")
            .put("request_timezone", timezone).put("comparison_id", comparisonId))
    }

    private fun accepted(endpoint: String, timezone: String) = endpoint in ENDPOINTS && timezone in ZONES

    private fun emit(record: JSONObject) {
        try {
            // Past the cap, records are dropped silently.
            if (emitted >= MAX_RECORDS) return
            record.put("schema", 1)
                .put("privacy_bounded", true)
                .put("normalization_changed", false)
            val text = record.toString()
            // Records over 3,500 UTF-8 bytes are dropped without counting against the cap.
            if (text.toByteArray(Charsets.UTF_8).size <= 3_500) {
                emitted++
                sink(text)
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val MAX_RECORDS = 40
        /**
         * Distinct identities kept per endpoint and zone response.
         */
        private const val MAX_EVENTS_PER_RESPONSE = 16
        /**
         * Matched events emitted per endpoint, each producing three records.
         */
        private const val MAX_MATCHES_PER_ENDPOINT = 4
        private val ENDPOINTS = listOf("get_short_epg", "get_epg_info")
        private val ZONES = listOf("UTC", "America/Toronto")
        private val ERRORS = setOf("PROVIDER", "AUTHORIZATION", "INVALID_RESPONSE", "UNSUPPORTED", "LIMIT", "CANCELLED")
    }
    private class Evidence {
        val observations = LinkedHashMap<String, TimeSlot>()
        val privacyGenerations = HashMap<String, Long>()
        /**
         * Counters reported per response in timezone_probe_response.
         */
        var withheld = 0; var limited = 0; var duplicates = 0; var rows = 0
        /**
         * finished is set by requestFinished and complete by the batch's finish; error holds a
         * code from ERRORS or UNRECOGNIZED_ERROR.
         */
        var finished = false; var complete = false; var error: String? = null
    }
}
