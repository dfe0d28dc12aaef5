/*
 * Keeps the live-channel programme guide in step with local storage. Query results arrive in
 * onQueryResult and are merged into a retained view per channel, which is held under channel,
 * event and text-size ceilings; changed() runs whenever any row differs. sourceGeneration and
 * queryGeneration let stale results be dropped or queries rerun, and a SourceChanged failure
 * clears retained state and calls initialize() again. The visible channels and the one being
 * merged are never evicted. Coverage windows per channel are merged, and the gaps inside a
 * requested range are computed from them.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgReconciliation
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock

internal class EpgCoordinator(
    private val scope: EpgScope,
    private val clock: Clock,
    sourceHistoryEnabled: Boolean,
    private val changed: () -> Unit,
    private val diagnostics: EpgDiagnostics,
) {
    private var initialized = false
    private var closed = false
    @Volatile private var preparedSource: String? = null
    @Volatile private var sourceGeneration = 0L
    @Volatile private var sourcePreparing = false

    private val historyEnabled = sourceHistoryEnabled
    /**
     * Lookback passed to EpgRetention.bounds; it is zero when history is disabled.
     */
    private val pastSeconds = if (historyEnabled) 7_889_400L else 0L

    private var catalogue = linkedMapOf<String, LiveChannel>()
    private var visible = emptyList<LiveChannel>()
    private var nearby = emptyList<LiveChannel>()
    private var focused: String? = null
    /**
     * Channels listed here are skipped when sync rows from a query are adopted.
     */
    private val active = linkedMapOf<String, Request>()
    /**
     * Insertion-ordered, like views, where the earliest-inserted key that is not a priority
     * channel is evicted first.
     */
    private val sync: MutableMap<String, EpgSyncState> = linkedMapOf()
    private val views = linkedMapOf<String, RetainedRow>()
    /**
     * Snapshot of the last demand that was traced, so repeated identical demand emits nothing.
     */
    private var lastTraceDemand: List<Any?>? = null
    private var window: EpgWindow? = null
    /**
     * Start time of the guide_present trace, whose elapsed_ms value is reported once while
     * demandPresented is false.
     */
    private var demandStarted = System.nanoTime()
    private var demandPresented = false
    private var queryRunning = false
    private var queryAgain = false
    private var queryGeneration = 0L
    private var suspended = false
    private val shortAttemptAt = linkedMapOf<String, ShortAttempt>()

    /**
     * Used only as a marker inside the query Result; onQueryResult treats it as a reset signal,
     * not as a storage error.
     */
    private class SourceChanged : Exception()

    private fun onQueryResult(
        generation: Long,
        result: Result<Pair<LinkedHashMap<ViewKey, ChannelEpgState>, LinkedHashMap<String, EpgSyncState>>>,
        queryGen: Long,
        ids: List<String>,
    ) {
        // Cleared first so that the reruns further down can start a new query.
        queryRunning = false
        if (closed) return
        // A result from an older source generation is discarded and a rerun is requested, which
        // starts at once unless the coordinator is suspended or a source is being prepared.
        if (generation != sourceGeneration) {
            queryAgain = true
            if (!suspended && !sourcePreparing) queryLocal(true)
            return
        }
        // Bumping both generations makes any query already in flight come back as stale.
        if (result.exceptionOrNull() is SourceChanged) {
            sourceGeneration += 1
            queryGeneration += 1
            preparedSource = null
            views.clear()
            shortAttemptAt.clear()
            initialized = false
            initialize()
            return
        }
        // While suspended, results are dropped and only a newer query request is remembered.
        if (suspended) {
            if (queryGen != queryGeneration) {
                queryAgain = true
            }
            return
        }
        var published = false
        result.onSuccess { (localViews, syncRows) ->
            if (automaticHistoryEnabled && !demandPresented && localViews.any { (key, state) -> key.id == focused && state.events.isNotEmpty() }) {
                demandPresented = true
                trace("guide_loading", channelId = focused, fields = mapOf("action" to "guide_present", "elapsed_ms" to (System.nanoTime() - demandStarted) / 1_000_000))
            }
            // A sync row replaces the stored one only if it is not older, with null
            // fetchedAtMillis read as Long.MIN_VALUE. A stored 1000 with an incoming 1200 is
            // replaced and its view dropped; an incoming null against a stored 1000 is ignored.
            syncRows.forEach { (channelId, state) ->
                if (channelId !in active && (sync[channelId]?.fetchedAtMillis ?: Long.MIN_VALUE) <= (state.fetchedAtMillis ?: Long.MIN_VALUE)) {
                    sync[channelId] = state
                    views.remove(channelId)
                }
            }
            // Merge each locally read row into the retained view; a merge that
            // exceeds a retention ceiling leaves that channel in ERROR.
            localViews.forEach { (key, incoming) ->
                if (mergeLocal(key, incoming)) published = true
            }
            // The queue is rebuilt and pumped only when the query returned sync rows.
            if (syncRows.isNotEmpty()) {
                rebuildQueue()
                pump()
            }
        }
        result.onFailure {
            trace("error", fields = mapOf("reason" to "query_failed", "error_class" to "storage_failure"))
            // Every requested id becomes ERROR but keeps its previous events and coverage.
            ids.forEach { id ->
                val current = views[id]
                val failureRow = RetainedRow((current?.state ?: ChannelEpgState()).copy(status = ChannelEpgStatus.ERROR), current?.coverage ?: emptyList())
                val failureChanged = current != failureRow
                if (failureChanged) {
                    // Room is made under the 128-channel ceiling before a new row is inserted.
                    trimChannelCount(id)
                    views[id] = failureRow
                    published = true
                }
            }
        }
        if (published) {
            changed()
        }
        if (queryGen != queryGeneration) queryAgain = true
        if (queryAgain && !suspended) queryLocal()
        if (!suspended) {
            val now = clock.instant()
            // A pump is triggered whenever focusedNowGap reports a gap for the focused channel.
            if (focusedNowGap(now) != null) pump()
        }
    }

    /**
     * Current and incoming events are kept only for this channel and within the retention bounds,
     * and they are deduplicated by eventKey. The incoming copy wins, but with history enabled it
     * inherits markArchive from the earlier copy when it has none. The return value tells whether
     * the stored row changed, judged by equals.
     */
    private fun mergeLocal(key: ViewKey, incoming: ChannelEpgState): Boolean {
        val current = views[key.id]
        val retentionBounds = EpgRetention.bounds(clock.instant(), pastSeconds)
        val existing = linkedMapOf<String, EpgEvent>()
        (current?.state?.events.orEmpty() + incoming.events).forEach { event ->
            if (event.channelId == key.id && event.startInstant < retentionBounds.end && event.endInstant > retentionBounds.start) {
                val eventKey = EpgRetention.eventKey(event)
                val merged = if (!historyEnabled || event.markArchive != null) event else event.copy(markArchive = existing[eventKey]?.markArchive)
                existing[eventKey] = merged
            }
        }
        // Events that have an eventId are grouped by start, end and title.
        val archiveGroups = if (historyEnabled) existing.values
            .filter { it.eventId != null }
            .groupBy { Triple(it.startInstant, it.endInstant, it.title) }
        else emptyMap()
        // An event with no eventId is dropped when exactly one event with an id shares its start,
        // end and title.
        val candidates = existing.values
            .filterNot { event -> historyEnabled && event.eventId == null && archiveGroups[Triple(event.startInstant, event.endInstant, event.title)]?.size == 1 }
            .sortedBy { it.startInstant }
        val events = if (historyEnabled) EpgReconciliation.merge(emptyList(), candidates) else candidates
        // Release channels outside the visible set until the merged row fits the
        // retention ceilings; a row that still does not fit becomes ERROR.
        val priority = visible.map { it.id }.toSet() + key.id
        val chars = textChars(events)
        var counts = mergeLocalTotals(key.id)
        // The loop stops early through break once only priority channels remain.
        while ((views.size >= 128 && !views.containsKey(key.id)) || counts.first + events.size > 32_000 || counts.second + chars > 8_388_608L) {
            val removed = views.keys.firstOrNull { it !in priority } ?: break
            views.remove(removed)
            counts = mergeLocalTotals(key.id)
        }
        // A single row is also capped at 2,000 events.
        val fits = events.size <= 2_000 && counts.first + events.size <= 32_000 && counts.second + chars <= 8_388_608L
        // A row that does not fit keeps the previous state, marked ERROR.
        val state = if (fits) incoming.copy(
            events = events,
            sourceHorizon = incoming.sourceHorizon ?: current?.state?.sourceHorizon,
        ) else (current?.state ?: ChannelEpgState()).copy(status = ChannelEpgStatus.ERROR)
        // Coverage grows only when the row fits and the incoming status is not ERROR.
        val row = RetainedRow(state, if (fits && incoming.status != ChannelEpgStatus.ERROR) mergedCoverage((current?.coverage.orEmpty() + key.window)) else current?.coverage.orEmpty())
        views[key.id] = row
        return current != row
    }

    /**
     * Totals are taken over every other channel, so a row's own old size never counts against its
     * replacement.
     */
    private fun mergeLocalTotals(channelId: String): Pair<Int, Long> {
        var events = 0
        var chars = 0L
        views.forEach { (id, row) -> if (id != channelId) { events += row.state.events.size; chars += textChars(row.state.events) } }
        return events to chars
    }

    private fun trimChannelCount(addingId: String) {
        val priority = visible.map { it.id }.toSet() + addingId
        while (views.size >= 128 && !views.containsKey(addingId)) {
            // Returns once no channel outside the priority set is left to evict.
            views.remove(views.keys.firstOrNull { it !in priority } ?: return)
        }
    }

    /**
     * Only title and description lengths are counted toward the text ceiling.
     */
    private fun textChars(events: List<EpgEvent>): Long {
        var chars = 0L
        for (event in events) {
            chars += event.title.length.toLong() + event.description.length
        }
        return chars
    }

    /**
     * Overlapping or touching windows are joined: [10,20], [15,30] and [40,50] become [10,30] and
     * [40,50]. Only the 32 latest-starting windows are kept.
     */
    private fun mergedCoverage(ranges: List<EpgWindow>): List<EpgWindow> {
        val merged = mutableListOf<EpgWindow>()
        ranges.sortedBy { it.start }.forEach { range -> val last = merged.lastOrNull(); if (last != null && range.start <= last.end) merged[merged.lastIndex] = EpgWindow(last.start, maxOf(last.end, range.end)) else merged += range }
        return merged.takeLast(32)
    }

    /**
     * Expects coverage sorted and non-overlapping, as mergedCoverage produces it. For range
     * [0,100] with coverage [10,30] and [50,120], the result is [0,10] and [30,50].
     */
    private fun missingRanges(range: EpgWindow, coverage: List<EpgWindow>): List<EpgWindow> {
        var cursor = range.start
        val missing = mutableListOf<EpgWindow>()
        coverage.forEach { fetched ->
            if (fetched.end <= cursor || fetched.start >= range.end) return@forEach
            if (fetched.start > cursor) missing += EpgWindow(cursor, minOf(fetched.start, range.end))
            cursor = maxOf(cursor, fetched.end)
        }
        if (cursor < range.end) missing += EpgWindow(cursor, range.end)
        return missing
    }

    /**
     * Caps the end at 43,200 seconds after the start; an earlier end is left unchanged.
     */
    private fun bounded(value: EpgWindow): EpgWindow {
        val maxEnd = value.start.plusSeconds(43_200)
        return EpgWindow(value.start, minOf(value.end, maxEnd))
    }

    /**
     * Tags every record with component=coordinator and emits only when diagnostics are enabled.
     */
    private fun trace(stage: String, channelId: String? = null, attemptId: Long? = null, fields: Map<String, Any?> = emptyMap()) {
        if (diagnostics.enabled) diagnostics.emit(
            scope,
            stage,
            channelId = channelId,
            attemptId = attemptId,
            fields = fields + ("component" to "coordinator"),
        )
    }

    private fun traceDemand() {
        if (!diagnostics.enabled) return
        // The snapshot covers the focused id, the visible and nearby ids, the catalogue size and
        // which visible channels the catalogue contains.
        val demand = listOf<Any?>(focused, visible.map { it.id }, nearby.map { it.id }, catalogue.size, visible.map { catalogue.containsKey(it.id) })
        if (lastTraceDemand == demand) return
        lastTraceDemand = demand
        trace(
            "demand",
            focused,
            fields = mapOf("visible_channels" to visible.size, "nearby_channels" to nearby.size, "catalogue_channels" to catalogue.size),
        )
        // After the summary record, one record follows for each visible channel.
        visible.forEach { channel ->
            trace(
                "demand",
                channel.id,
                fields = mapOf(
                    "channel_name" to channel.name,
                    "visible" to true,
                    "focused" to (channel.id == focused),
                    "catalogue_observed" to catalogue.containsKey(channel.id),
                ),
            )
        }
    }
}
