/*
 * Loads programme-guide rows for the visible live channels from an EpgStore and folds the results
 * back into coordinator state. queryLocal runs on the main executor, which owns the mutable
 * fields. It finds which time ranges each visible channel lacks, then reads them on ioWorker. The
 * result is handed back through main.execute, where it is applied only if no newer query or source
 * generation has started. The finish handlers clear a request's slot in active, record traces, and
 * then call rebuildQueue and pump to continue the work.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.historyEvents
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class EpgCoordinator(
    private val adapter: LiveAdapter,
    private val main: Executor,
    private val clock: Clock,
    private val store: EpgStore,
    private val ioWorker: ExecutorService,
    private val diagnostics: EpgDiagnostics,
    private val mtbFullGuide: Boolean,
    private val changed: () -> Unit,
) {
    companion object {
        /**
         * For example, epochSecond 5000 floors to slot 3600, giving a window from 1800 to 25200.
         * floorDiv also rounds instants before the epoch down rather than toward zero.
         */
        fun windowAt(now: Instant): EpgWindow {
            // Half-hour slot containing now: one slot back, six hours ahead.
            val slot = Instant.ofEpochSecond(now.epochSecond.floorDiv(1800L) * 1800L)
            return EpgWindow(slot.minusSeconds(1800L), slot.plusSeconds(21600L))
        }
    }

    /**
     * Thrown inside the IO read when the store's source stamp differs from the one captured on
     * main; runCatching turns it into a failed result.
     */
    private class SourceChanged : Exception()

    /**
     * Captured once at construction, so every store read and trace uses the same scope.
     */
    private val scope: EpgScope = adapter.epgScope
    private var visible: List<LiveChannel> = emptyList()
    private var closed = false
    private var initialized = false
    private var queryRunning = false
    private var queryAgain = false
    /**
     * Bumping this makes any in-flight queryLocal completion skip its state updates, because its
     * captured generation no longer matches.
     */
    private var queryGeneration = 0L
    @Volatile private var sourceGeneration = 0L
    @Volatile private var sourcePreparing = false
    @Volatile private var preparedSource: String? = null
    @Volatile private var sourceStamp: EpgSourceStamp? = null
    private var suspended = false

    /**
     * Holds at most one request per channel id. Handlers compare with === so that a superseded
     * request never removes its replacement.
     */
    private val active = LinkedHashMap<String, Request>()
    private val sync = mutableMapOf<String, EpgSyncState>()
    /**
     * Each RetainedRow's coverage tells queryLocal which ranges are already loaded for that
     * channel.
     */
    private val views = LinkedHashMap<String, RetainedRow>()
    /**
     * Ids in this set have their coverage ignored on the next query, forcing a full reread;
     * queryLocal empties it after use.
     */
    private val refreshIds = LinkedHashSet<String>()
    var window: EpgWindow = windowAt(clock.instant())
        private set
    /**
     * This range is always queried, together with extraWindows.
     */
    private var presentation: EpgWindow = window
    private val extraWindows = LinkedHashSet<EpgWindow>()
    private var guideTime: Pair<String, Instant>? = null
    private var comparedChannelId: String? = null
    private var comparisonChannelRetryAt = 0L
    private var comparisonBusy = false
    private val traceAttempts = LinkedHashMap<String, Long>()
    private val shortAttemptAt = LinkedHashMap<String, ShortAttempt>()

    /**
     * A request is current only if its generation and source name still match the coordinator and
     * adapter. Its token must carry no provenance or the same one.
     */
    private fun sourceCurrent(request: Request): Boolean =
        request.sourceGeneration == sourceGeneration &&
            request.sourceName == adapter.epgTimeProvenance &&
            (request.token.epgRequestTimeProvenance == null ||
                request.token.epgRequestTimeProvenance == request.sourceName)

    /**
     * Only the first report for the live generation resets views, refresh and short-attempt state
     * and bumps both generations. Later reports from the same old generation skip the reset but
     * still rebuild and pump.
     */
    private fun finishSourceChanged(request: Request) = main.execute {
        if (active[request.channel?.id] !== request) return@execute
        active.remove(request.channel?.id)
        if (closed) return@execute
        if (request.sourceGeneration == sourceGeneration) {
            preparedSource = null
            sourceGeneration += 1L
            queryGeneration += 1L
            views.clear()
            refreshIds.clear()
            shortAttemptAt.clear()
            changed()
        }
        rebuildQueue()
        pump()
    }

    /**
     * Only the last compared channel cools down, and only until comparisonChannelRetryAt in clock
     * millis.
     */
    private fun comparisonCoolingDown(channelId: String?): Boolean =
        channelId == comparedChannelId && clock.millis() < comparisonChannelRetryAt

    /**
     * Rereads the cache on ioWorker after the provider call, so the before and after counts can be
     * traced together.
     */
    private fun finishComparison(request: Request, result: Result<Map<String, List<EpgEvent>>>) {
        val comparison = requireNotNull(request.comparison)
        ioWorker.execute {
            val cacheAfter = runCatching { store.read(scope, listOf(comparison.channelId), request.window)[comparison.channelId] }
            main.execute {
                if (active[comparison.channelId] !== request) return@execute
                active.remove(comparison.channelId)
                comparisonBusy = false
                val fresh = result.getOrNull()?.get(comparison.channelId)?.size
                val cache = cacheAfter.getOrNull()
                // Checks run in order, so cancellation or closing outweighs a provider failure,
                // and a provider failure outweighs a failed cache reread.
                val reason = when {
                    request.cancelled || closed -> "cancelled"
                    result.isFailure -> "provider_failed"
                    cacheAfter.isFailure -> "query_failed"
                    fresh != 0 -> "fresh_populated"
                    else -> "fresh_empty"
                }
                trace(
                    "comparison", comparison.channelId, request.attemptId,
                    mapOf(
                        "reason" to reason,
                        "cache_before" to comparison.cached,
                        "window_before" to comparison.inWindow,
                        "cache_after" to cache?.eventsCount,
                        "window_after" to cache?.events?.size,
                        "fresh_events" to fresh,
                        "cache_write" to false,
                        "snapshot" to comparison.includeSnapshot,
                        "timezone_comparison" to comparison.compareTimezones,
                        "success" to (!request.cancelled && !closed && result.isSuccess && cacheAfter.isSuccess),
                    ),
                )
                trace(
                    "finish", comparison.channelId, request.attemptId,
                    mapOf("comparison" to true, "success" to (!request.cancelled && !closed && result.isSuccess && cacheAfter.isSuccess)),
                )
                // Pumps only while the adapter has no provenance or the one already prepared, so
                // no new work starts during a source switch.
                if (!closed && !suspended && (adapter.epgTimeProvenance == null || adapter.epgTimeProvenance == preparedSource)) pump()
            }
        }
    }

    /**
     * Always traces the cancellation and resumes the adjacent read. A comparison request waiting
     * on an unprepared source stops before rebuilding the queue.
     */
    private fun finishCancelled(request: Request) =
        main.execute {
            if (request.comparison != null) comparisonBusy = false
            trace(
                "finish", request.channel?.id, request.attemptId,
                mapOf("success" to false, "reason" to "cancelled"),
            )
            if (active[request.channel?.id] === request) active.remove(request.channel?.id)
            resumeAdjacentRead()
            if (request.comparison != null && adapter.epgTimeProvenance != null && adapter.epgTimeProvenance != preparedSource) return@execute
            if (!closed && !suspended) {
                rebuildQueue()
                pump()
            }
        }

    /**
     * Returns without work while closed, suspended, uninitialised, preparing a source, or with no
     * visible channels.
     */
    private fun queryLocal(refresh: Boolean = false) {
        if (closed || suspended || !initialized || sourcePreparing || visible.isEmpty()) return
        if (refresh) refreshIds += visible.map { it.id }
        // Calls that arrive during a read are coalesced: the running read's completion reruns
        // queryLocal once.
        if (queryRunning) {
            queryAgain = true
            return
        }
        // These snapshots let the completion tell whether the query or the source moved on during
        // the read.
        val generation = queryGeneration
        val coordinatorSourceGeneration = sourceGeneration
        val expectedSource = sourceStamp
        val ids = visible.map { it.id }
        // distinct stops a window that is both presentation and an extra window from being read
        // twice.
        val ranges = listOf(presentation).plus(extraWindows).distinct()
        val missing = LinkedHashMap<EpgWindow, MutableList<String>>()
        for (id in ids) {
            // Channels that share the same missing range are grouped, so each range needs a single
            // store.read call.
            val coverage = if (id in refreshIds) emptyList() else views[id]?.coverage ?: emptyList()
            ranges.forEach { range ->
                missingRanges(range, coverage).forEach { missingRange ->
                    missing.getOrPut(missingRange) { mutableListOf() }.add(id)
                }
            }
        }
        // Refresh requests are spent once their ids have been turned into missing ranges.
        refreshIds.removeAll(ids.toSet())
        if (missing.isEmpty()) {
            queryAgain = false
            return
        }
        queryRunning = true
        queryAgain = false
        // traceAttempts belongs to main, so the attempt ids are copied here for the IO block to
        // read.
        val attempts = if (diagnostics.enabled) ids.associateWith { traceAttempts[it] } else emptyMap()
        ioWorker.execute {
            val started = System.nanoTime()
            val result = runCatching {
                if (store.sourceStamp(scope) != expectedSource) throw SourceChanged()
                val loaded = LinkedHashMap<ViewKey, ChannelEpgState>()
                val evictedSync = LinkedHashMap<String, EpgSyncState>()
                var totalEvents = 0
                var totalBytes = 0L
                missing.forEach { (range, channelIds) ->
                    store.read(scope, channelIds.distinct(), range).forEach { (id, cached) ->
                        if (mtbFullGuide) cached.sync?.takeIf { it.evictedFromCache }?.let { evictedSync[id] = it }
                        val attemptId = attempts[id]
                        trace(
                            "db_query", id, attemptId,
                            mapOf(
                                "events_count" to cached.events.size,
                                "cache_events_count" to cached.eventsCount,
                                "window_start" to range.start,
                                "window_end" to range.end,
                                "source_start" to cached.earliest,
                                "source_end" to cached.latest,
                                "limited" to cached.limited,
                            ),
                        )
                        // History diagnostics are written only for the channel whose guide time is
                        // set.
                        guideTime?.takeIf { it.first == id }
                            ?.let { diagnostics.historyEvents(scope, id, adapter.epgHistoryDate(it.second), "history_read", cached.events, mapOf("window_start" to range.start, "window_end" to range.end, "limited" to cached.limited)) }
                        if (automaticHistoryEnabled) trace("guide_loading", id, fields = mapOf("action" to "guide_cache", "elapsed_ms" to (System.nanoTime() - started) / 1_000_000L, "events_count" to cached.events.size))
                        // A limited read is an ERROR even if it has events. Otherwise, events mean
                        // READY, earlier failures ERROR, a past fetch with no events EMPTY, and no
                        // fetch at all IDLE.
                        val rowStatus = when {
                            cached.limited -> ChannelEpgStatus.ERROR
                            cached.events.isNotEmpty() -> ChannelEpgStatus.READY
                            cached.sync?.failureCount ?: 0 > 0 -> ChannelEpgStatus.ERROR
                            cached.sync?.fetchedAtMillis != null -> ChannelEpgStatus.EMPTY
                            else -> ChannelEpgStatus.IDLE
                        }
                        // Counts title and description characters as the text cost of the row.
                        val stampEvents = cached.events.sumOf { it.title.length.toLong() + it.description.length }
                        // Rows past the text or event budget keep only their horizon.
                        if (totalBytes + stampEvents > 8_388_608L || totalEvents + cached.events.size > 32_000) {
                            loaded[ViewKey(id, range)] = ChannelEpgState(ChannelEpgStatus.ERROR, horizon = EpgHorizon(cached.eventsCount, cached.earliest, cached.latest))
                            return@forEach
                        }
                        totalBytes += stampEvents
                        totalEvents += cached.events.size
                        loaded[ViewKey(id, range)] = ChannelEpgState(
                            status = rowStatus,
                            events = cached.events,
                            horizon = EpgHorizon(cached.eventsCount, cached.earliest, cached.latest),
                        )
                    }
                }
                // A second stamp check catches a source change that landed while the reads ran.
                if (store.sourceStamp(scope) != expectedSource) throw SourceChanged()
                loaded to evictedSync
            }
            main.execute {
                val changedSource = sourceGeneration != coordinatorSourceGeneration
                // A stale generation leaves the completion untouched, including queryRunning.
                if (queryGeneration == generation) {
                    result.getOrNull()?.second?.let { sync.putAll(it) }
                    queryRunning = false
                    // After a failure, all coverage is dropped so the next query rereads every
                    // range.
                    if (result.isFailure) views.clear()
                    changed()
                    if (closed) return@execute
                    // If the source generation advanced during the read, the queue is rebuilt and
                    // the query is run again.
                    if (changedSource) rebuildQueue()
                    if (changedSource || queryAgain) {
                        queryAgain = false
                        queryLocal()
                    }
                }
            }
        }
    }
}
