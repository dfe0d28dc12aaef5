/*
 * Coordinates EPG loading for live channels between an io worker and the main executor: store
 * reads and writes run on ioWorker, and their results are always applied on main. initialize loads
 * stored sync states, the snapshot, the source stamp and incomplete-history dates. ensureSource
 * re-prepares the store whenever the adapter's provenance token changes. After either path, the
 * channel queue is rebuilt, a local query runs, pump is called, and adjacent reads resume. History
 * reads save each page on the worker, then finishHistoryPage chooses whether to advance to the
 * previous day, fetch another page or give up.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgHistoryDate
import biz.alvavan.universalplayer.media.epg.EpgHistoryPage
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

// This file shows part of the class EpgCoordinator. It covers the startup path,
// the source-preparation path and the steps that store and finish a history read.
// Members used here but declared in other parts of the class:
//   private fun adjacentCurrent(request: AdjacentRequest): Boolean
//   private fun startAdjacentRead(request: AdjacentRequest)
//   private fun resumeAdjacentRead()
//   private fun finishAdjacent(request: AdjacentRequest, event: EpgEvent?)
//   private fun startHistoryRead(request: AdjacentRequest)
//   private fun pump()
//   private fun queryLocal(refresh: Boolean = false)
//   private fun trace(event: String, channelId: String? = null, at: Long? = null, details: Map<String, String>? = null)
//   companion: private fun startHistoryReadCurrent(coordinator: EpgCoordinator, request: AdjacentRequest, generation: Long, stamp: EpgSourceStamp): Boolean
//   companion: private fun startHistoryReadFailed(coordinator: EpgCoordinator, request: AdjacentRequest)
//   nested classes AdjacentRequest, Request, RetainedRow, ShortAttempt
internal class EpgCoordinator(
    private val adapter: LiveAdapter,
    private val main: Executor,
    private val clock: Clock,
    private val store: EpgStore,
    private val ioWorker: ExecutorService,
    private val changed: () -> Unit,
    private val scope: EpgScope,
    private val historyEnabled: Boolean,
    private val pastSeconds: Long
) {
    /**
     * All known channels keyed by id; their insertion order sets the tail of the queue built by
     * rebuildQueue.
     */
    private var catalogue = linkedMapOf<String, LiveChannel>()
    private var visible = emptyList<LiveChannel>()
    private var nearby = emptyList<LiveChannel>()
    private var pending = linkedMapOf<String, LiveChannel>()
    private val active = linkedMapOf<String, Request>()
    private val sync = mutableMapOf<String, EpgSyncState>()
    private val views = linkedMapOf<String, RetainedRow>()
    private val refreshIds = linkedSetOf<String>()
    private var focused: String? = null
    private var snapshot: EpgSyncState? = null
    /**
     * Replaced after a successful initialization or preparation; history saves compare it, through
     * startHistoryReadCurrent, with the stamp captured when the read started.
     */
    @Volatile
    private var sourceStamp: EpgSourceStamp? = null
    @Volatile
    private var preparedSource: String? = null
    /**
     * Incremented on every preparation, so a completion posted by an older preparation is ignored.
     */
    @Volatile
    private var sourceGeneration = 0L
    @Volatile
    private var sourcePreparing = false
    private var queryGeneration = 0L
    private var queryAgain = false
    private var closed = false
    private var initialized = false
    private var initializing = false
    private var lastCleanup = 0L
    /**
     * initialize does nothing until the clock passes this; a storage failure sets it 30 seconds
     * ahead.
     */
    private var storageRetryAt = 0L
    private val tracePresentations = linkedMapOf<String, List<Any>>()
    private val traceAttempts = linkedMapOf<String, Long>()
    private val shortAttemptAt = linkedMapOf<String, ShortAttempt>()
    /**
     * Per channel, the last date whose history is not yet complete; reloaded from the store only
     * when history is enabled.
     */
    private val incompleteHistory = mutableMapOf<String, LocalDate>()

    /**
     * Thrown inside runCatching so that a stale source becomes a failed save result rather than an
     * escaping exception.
     */
    private class SourceChanged : Exception()

    // Runs on the io worker: stores the fetched history page, or the failed attempt, for one date.
    private fun saveHistoryPage(
        request: AdjacentRequest,
        stamp: EpgSourceStamp,
        fetched: Result<EpgHistoryPage>,
        date: LocalDate,
        cursor: EpgHistoryCursor,
        previous: EpgHistoryDate?,
        channel: LiveChannel,
        generation: Long
    ) {
        // One instant serves as both the stored timestamp and the base for the retry time, so they
        // stay consistent.
        val now = clock.instant()
        val saved = runCatching {
            // Cancellation also throws inside runCatching, so a cancelled request reaches
            // finishHistoryPage as a failed save.
            request.historyToken.throwIfCancelled()
            // The write goes ahead only if the request is still current and the store still holds
            // the same stamp.
            if (!startHistoryReadCurrent(this, request, generation, stamp) ||
                store.sourceStamp(scope) != stamp
            ) {
                throw SourceChanged()
            }
            val page = fetched.getOrNull()
            val state = if (page != null) {
                EpgHistoryDate(date, page.cursor, page.complete, now.toEpochMilli())
            } else {
                val failure = fetched.exceptionOrNull() as? LiveFailure
                // An invalid response restarts the date from a fresh cursor.
                val nextCursor =
                    if (failure?.reason == LiveError.INVALID_RESPONSE) EpgHistoryCursor() else cursor
                // Failure count grows from the previous row and is capped at 16; for example, no
                // previous row gives 1, 3 gives 4 and 16 stays 16; the next attempt is allowed 30
                // seconds after now.
                EpgHistoryDate(
                    date,
                    nextCursor,
                    false,
                    now.toEpochMilli(),
                    ((previous?.failureCount ?: 0) + 1).coerceAtMost(16),
                    now.toEpochMilli() + 30_000L
                )
            }
            // A false return from the store is treated the same as a changed source.
            if (!store.saveHistoryPage(scope, channel.id, state, page?.events ?: emptyList(), now, stamp)) {
                throw SourceChanged()
            }
            page
        }
        // Posted whether the save succeeded or not, so every read is finished on the main thread.
        main.execute { finishHistoryPage(request, saved, channel, date, fetched, generation, stamp) }
    }

    // Runs on the main thread once the history page has been stored.
    private fun finishHistoryPage(
        request: AdjacentRequest,
        saved: Result<EpgHistoryPage?>,
        channel: LiveChannel,
        date: LocalDate,
        fetched: Result<EpgHistoryPage>,
        generation: Long,
        stamp: EpgSourceStamp
    ) {
        // The read is stale; if the adjacent request itself is still current, it is stopped with
        // history disabled and finished with no event, otherwise nothing is done.
        if (!startHistoryReadCurrent(this, request, generation, stamp)) {
            if (adjacentCurrent(request)) {
                request.running = false
                request.historyAllowed = false
                finishAdjacent(request, null)
            }
            return
        }
        request.running = false
        // Incomplete-history tracking changes only when the store write succeeded; a stored
        // failure page is null and marks the date incomplete.
        if (saved.isSuccess) {
            val page = saved.getOrNull()
            if (page != null && page.complete) {
                incompleteHistory.remove(channel.id)
            } else {
                incompleteHistory[channel.id] = date
            }
        }
        // A failed fetch, even when its failure record was stored, ends the history read the same
        // way as a failed save.
        if (saved.isFailure || fetched.isFailure) {
            startHistoryReadFailed(this, request)
            return
        }
        val page = saved.getOrNull()
        if (page == null) {
            startHistoryReadFailed(this, request)
            return
        }
        when {
            page.complete -> {
                request.historyDates += 1
                request.historyDate = date.minusDays(1)
                startAdjacentRead(request)
            }
            request.historyPages < 8 -> startHistoryRead(request)
            else -> startHistoryReadFailed(this, request)
        }
    }

    /**
     * Only one initialization runs at a time, never after close or after success, and never before
     * the retry time.
     */
    private fun initialize() {
        if (closed || initialized || initializing || clock.millis() < storageRetryAt) return
        initializing = true
        ioWorker.execute {
            val now = clock.instant()
            // All store reads share one runCatching, so any single failure discards the whole
            // load.
            val loaded = runCatching {
                store.setPastRetention(scope, pastSeconds)
                Triple(store.syncStates(scope), store.snapshotState(scope), store.sourceStamp(scope)) to
                    if (historyEnabled) store.incompleteHistory(scope) else emptyMap()
            }
            main.execute {
                initializing = false
                // initializing is reset first, so a late completion after close still leaves the
                // flags consistent.
                if (closed) return@execute
                loaded.onSuccess { read ->
                    val storeStates = read.first.first
                    val state = read.first.second
                    val storedSource = read.first.third
                    incompleteHistory.clear()
                    incompleteHistory.putAll(read.second)
                    sourceStamp = storedSource
                    sync.clear()
                    sync.putAll(storeStates)
                    snapshot = state
                    // State must be in place before the queue is rebuilt and queried; cleanup then
                    // runs on the worker with the same instant, and its errors are ignored.
                    initialized = true
                    lastCleanup = now.toEpochMilli()
                    rebuildQueue()
                    queryLocal()
                    pump()
                    ioWorker.execute {
                        runCatching { store.cleanup(now) }
                    }
                    resumeAdjacentRead()
                }
                loaded.onFailure {
                    trace(
                        "error",
                        details = mapOf("reason" to "initialization_failed", "error_class" to "storage_failure")
                    )
                    // initialized stays false, so a later call retries once 30 seconds have
                    // passed.
                    storageRetryAt = clock.millis() + RETRY_DELAY_MS
                    changed()
                    resumeAdjacentRead()
                }
            }
        }
    }

    /**
     * Duplicates collapse because a linked map keeps a key at its first position even when
     * reassigned; for example, catalogue a,b,c with focused b and visible c gives pending b,c,a.
     */
    private fun rebuildQueue() {
        val next = linkedMapOf<String, LiveChannel>()
        val focused = focused
        if (focused != null) {
            catalogue[focused]?.let { next[focused] = it }
        }
        for (channel in visible + nearby) {
            catalogue[channel.id]?.let { next[channel.id] = it }
        }
        for ((id, channel) in catalogue) {
            next[id] = channel
        }
        pending = next
    }

    /**
     * Returns true only when the adapter's current token is already prepared, or when there is no
     * token and nothing is preparing; otherwise it starts or awaits a preparation and returns
     * false.
     */
    private fun ensureSource(): Boolean {
        val token = adapter.epgTimeProvenance
        val preparing = sourcePreparing
        if (token == null) return !preparing
        if (preparing) return false
        if (preparedSource == token) return true
        sourcePreparing = true
        val generation = ++sourceGeneration
        queryGeneration += 1
        queryAgain = true
        // Active requests without a comparison are cancelled, since they were made against the old
        // source.
        active.values.filter { it.comparison == null }.forEach { request ->
            request.cancelled = true
            request.token.cancel()
        }
        ioWorker.execute {
            val prepared = runCatching {
                val result = store.prepareSource(scope, token)
                val states = store.syncStates(scope)
                val state = store.snapshotState(scope)
                Triple(result, states, state) to
                    if (historyEnabled) store.incompleteHistory(scope) else emptyMap()
            }
            main.execute {
                // A result from a closed coordinator or an outdated generation is dropped without
                // touching any state.
                if (closed || generation != sourceGeneration) return@execute
                sourcePreparing = false
                prepared.onSuccess { read ->
                    val change = read.first.first
                    val states = read.first.second
                    val state = read.first.third
                    incompleteHistory.clear()
                    incompleteHistory.putAll(read.second)
                    sourceStamp = change.stamp
                    preparedSource = token
                    // A changed source invalidates cached views, refresh marks and trace or
                    // short-attempt bookkeeping.
                    if (change.changed) {
                        views.clear()
                        refreshIds.clear()
                        traceAttempts.clear()
                        tracePresentations.clear()
                        shortAttemptAt.clear()
                        changed()
                    }
                    sync.clear()
                    sync.putAll(states)
                    snapshot = state
                    rebuildQueue()
                    // Refreshes only if the adapter still reports the token that was just
                    // prepared.
                    if (adapter.epgTimeProvenance == token) queryLocal(refresh = true)
                    pump()
                    resumeAdjacentRead()
                }
                prepared.onFailure {
                    trace(
                        "error",
                        details = mapOf("reason" to "initialization_failed", "error_class" to "storage_failure")
                    )
                    storageRetryAt = clock.millis() + RETRY_DELAY_MS
                    changed()
                    resumeAdjacentRead()
                }
            }
        }
        // Callers must try again once the posted preparation has completed.
        return false
    }

    companion object {
        private const val WINDOW_STEP_SECONDS = 30L * 60L
        private const val WINDOW_SPAN_SECONDS = 6L * 60L * 60L
        private const val WINDOW_PAST_SECONDS = 30L * 60L
        private const val RETRY_DELAY_MS = 30_000L
        /**
         * Rounds down to a 30-minute slot, then spans 30 minutes back to 6 hours ahead; for
         * example, epochSecond 4000 gives slot 3600, current 1800 and until 25200, and floorDiv
         * also rounds negative times down.
         */
        fun windowAt(now: Instant): EpgWindow {
            val slot = Math.floorDiv(
                now.epochSecond,
                WINDOW_STEP_SECONDS
            ) * WINDOW_STEP_SECONDS
            return EpgWindow(
                current = Instant.ofEpochSecond(slot - WINDOW_PAST_SECONDS),
                until = Instant.ofEpochSecond(
                    slot + WINDOW_SPAN_SECONDS
                )
            )
        }
    }
}
