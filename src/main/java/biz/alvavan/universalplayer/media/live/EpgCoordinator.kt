/*
 * Coordinates guide loading for a live channel list. Callers feed it the catalogue, the visible,
 * nearby and focused channels and a target guide time, and the class keeps per-channel requests,
 * sync state, cached rows and trace maps while capping how many requests run at once. Results are
 * held in an EpgStore and reported through the changed callback. Stalker providers with history
 * support can also get an automatic prefetch and cached-data comparisons, which run on ioWorker.
 * Most fields are plain mutable state touched from the calling thread; the few marked @Volatile
 * are also read from other executors.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgHistoryDate
import biz.alvavan.universalplayer.media.epg.EpgHistoryPage
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgPresentation
import biz.alvavan.universalplayer.media.epg.EpgReconciliation
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgTimelineLayout
import biz.alvavan.universalplayer.media.epg.EpgTraceContext
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.MemoryEpgStore
import biz.alvavan.universalplayer.media.epg.StoredEpg
import biz.alvavan.universalplayer.media.epg.historyEvents
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * ioWorker falls back to worker, so storage and provider work share one executor unless a separate
 * one is passed; changed is invoked after state the owner displays has changed, such as the
 * history status.
 */
internal class EpgCoordinator(
    accessId: Long,
    protocol: MediaProtocol,
    private val adapter: LiveAdapter,
    private val worker: ExecutorService,
    private val main: Executor,
    private val clock: Clock,
    private val store: EpgStore = MemoryEpgStore(),
    private val ioWorker: ExecutorService = worker,
    private val diagnostics: EpgDiagnostics = EpgDiagnostics.NONE,
    private val mtbFullGuide: Boolean = false,
    private val scheduleBackground: ((Long, () -> Unit) -> CategoryBrowseTask)? = null,
    private val stalkerHistoricalGuide: Boolean = false,
    private val automaticStalkerGuide: Boolean = true,
    private val changed: () -> Unit,
) {
    companion object {
        const val MAX_VISIBLE_CHANNELS = 12
        const val MAX_CONCURRENT_REQUESTS = 4
        /**
         * Three hours, 10,800 seconds.
         */
        const val TIME_CHUNK_SECONDS = 3L * 60L * 60L
        const val MAX_EVENTS_PER_CHANNEL = 2_000
        const val MAX_CACHED_EVENTS = 32_000
        /**
         * 8 × 1024 × 1024 = 8,388,608 characters.
         */
        const val MAX_SOURCE_TEXT_CHARS = 8L * 1024L * 1024L
        const val MAX_CACHED_CHANNELS = 128
        const val ERROR_TTL_MILLIS = 30_000L
        /**
         * 15 minutes, 900,000 milliseconds.
         */
        const val CACHE_TTL_MILLIS = 15L * 60L * 1_000L
        /**
         * Twelve hours, 43,200 seconds.
         */
        const val MAX_PRESENTATION_SECONDS = 12L * 60L * 60L
        // Half-hour-aligned window from 30 minutes before the current slot to six hours after it.
        fun windowAt(now: Instant): EpgWindow {
            // floorDiv rounds down even for instants before the epoch; for example, now = 4,000 s
            // gives floorDiv(4000, 1800) = 2 and a slot start of 3,600 s.
            val start =
                Instant.ofEpochSecond(
                    Math.floorDiv(now.epochSecond, WINDOW_STEP_SECONDS) * WINDOW_STEP_SECONDS,
                )
            // Continuing the example, the window runs from 1,800 s to 25,200 s, a span of 6.5
            // hours.
            return EpgWindow(
                start.minusSeconds(WINDOW_PAST_SECONDS),
                start.plusSeconds(WINDOW_SPAN_SECONDS),
            )
        }
        private const val MAX_COVERAGE_RANGES = 32
        private const val WINDOW_STEP_SECONDS = 30L * 60L
        private const val WINDOW_SPAN_SECONDS = 6L * 60L * 60L
        private const val WINDOW_PAST_SECONDS = 30L * 60L
        private const val RETRY_DELAY_MS = 30_000L
    }

    private val scope = EpgScope(accessId, protocol)
    private var initialized = false
    private var queryRunning = false
    private var queryAgain = false
    @Volatile
    private var closed = false
    @Volatile
    private var suspended = false
    @Volatile
    private var providerPaused = false
    private var initializing = false
    private var playbackPriority = false
    private var catalogue = LinkedHashMap<String, LiveChannel>()
    @Volatile
    private var visible = emptyList<LiveChannel>()
    private var nearby = emptyList<LiveChannel>()
    private var focused: String? = null
    private var guideTime: Pair<String, Instant>? = null
    private var comparisonChannelRetryAt = 0L
    private var comparedChannelId: String? = null
    private var comparisonSnapshotRetryAt = 0L
    private var comparisonBusy = false
    private var comparisonGeneration = 0L
    private var pendingComparison: Comparison? = null
    private var lastComparisonAt: Long? = null
    private var pending = LinkedHashMap<String, LiveChannel>()
    // A null key stands for the provider snapshot request.
    private val active = LinkedHashMap<String?, Request>()
    private val sync = mutableMapOf<String, EpgSyncState>()
    private var snapshot: EpgSyncState? = null
    /**
     * The access-order flag makes iteration run from the least to the most recently read entry.
     */
    private val views = LinkedHashMap<String, RetainedRow>(16, 0.75f, true)
    private val refreshIds = LinkedHashSet<String>()
    private var adjacentProviderRequests = 0
    /**
     * Volatile because selectedGuideBusy and the prefetch status callback read it outside the
     * thread that sets it.
     */
    @Volatile
    private var adjacentRequest: AdjacentRequest? = null
    private var backgroundNextAt = 0L
    private var backgroundWake: CategoryBrowseTask? = null
    private var queryGeneration = 0L
    private var storageRetryAt = 0L
    private var manuallyExtended = false
    private var demandPresented = false
    private var demandStarted = System.nanoTime()
    private var lastCleanup = 0L
    /**
     * Starts true, so the first publishIdle() only calls changed when the coordinator is busy.
     */
    private var lastIdle = true
    private var lastMaintenance: Long? = null
    /**
     * Snapshot of the last demand that was traced, so repeated identical demand emits nothing.
     */
    private var lastTraceDemand: List<Any?>? = null
    @Volatile
    private var preparedSource: String? = null
    @Volatile
    private var sourceGeneration = 0L
    @Volatile
    private var sourcePreparing = false
    @Volatile
    private var sourceStamp: EpgSourceStamp? = null
    /**
     * Last gate fields traced per key; the null key is allowed and holds gates that have neither a
     * channel nor the snapshot flag.
     */
    private val traceGates = LinkedHashMap<String?, Map<String, Any?>>()
    /**
     * Last presentation signature traced per channel, so an unchanged row is not traced again.
     */
    private val tracePresentations = LinkedHashMap<String, List<Any?>>()
    /**
     * Latest attempt id per channel, read when building presentation signatures and trace entries.
     */
    private val traceAttempts = LinkedHashMap<String, Long>()
    private val shortAttemptAt = LinkedHashMap<String, ShortAttempt>()
    /**
     * History needs all three: the option, the Stalker protocol and adapter support.
     */
    private val historyEnabled =
        stalkerHistoricalGuide &&
            scope.protocol == MediaProtocol.STALKER &&
            adapter.supportsEpgHistory
    val automaticHistoryEnabled: Boolean
        get() = historyEnabled && automaticStalkerGuide
    // True while selected-channel guide work is still in flight.
    val selectedGuideBusy: Boolean
        get() =
            automaticHistoryEnabled &&
                (
                    !initialized ||
                        sourcePreparing ||
                        guidePrefetch.priorityBusy ||
                        adjacentRequest?.running == true ||
                        active[focused]?.cancelled == false
                )
    /**
     * Lazy, so the prefetch is built only on first use; every use shown is guarded by
     * automaticHistoryEnabled or historyEnabled. The first callback reloads local data, resumes
     * the adjacent read and pumps. The second records a new history status, but only while no
     * adjacent request owns the status, and only then calls changed. The third just pumps. All of
     * them do nothing once the coordinator is closed.
     */
    private val guidePrefetch by lazy {
        StalkerGuidePrefetch(
            scope,
            adapter,
            store,
            worker,
            ioWorker,
            main,
            clock,
            scheduleBackground,
            diagnostics,
            {
                if (!closed && !suspended) {
                    queryLocal(true)
                    resumeAdjacentRead()
                    pump()
                }
            },
            { status: EpgHistoryStatus ->
                if (!closed && adjacentRequest == null && historyStatus != status) {
                    historyStatus = status
                    changed()
                }
            },
            {
                if (!closed && !suspended) pump()
            },
        )
    }
    /**
     * Look-back span: 30 days (2,592,000 s) with Stalker history, 7 days (604,800 s) for Xtream
     * full guide, otherwise 5 days (432,000 s).
     */
    private val pastSeconds =
        if (historyEnabled) {
            30L * 24L * 60L * 60L
        } else if (mtbFullGuide && scope.protocol == MediaProtocol.XTREAM) {
            7L * 24L * 60L * 60L
        } else {
            5L * 24L * 60L * 60L
        }
    /**
     * Computed once from the clock at construction; presentation starts out equal to it.
     */
    var window = windowAt(clock.instant())
        private set
    private var presentation = window
    private val extraWindows = linkedSetOf<EpgWindow>()
    var historyStatus = EpgHistoryStatus.IDLE
        private set
    private val incompleteHistory = mutableMapOf<String, LocalDate>()

    // One slot is left to a busy automatic prefetch; playback priority allows a single request.
    private val concurrency: Int
        get() =
            if (playbackPriority) {
                1
            } else {
                // With the prefetch busy this gives 4 − 1 = 3 concurrent requests; the &&
                // short-circuit keeps the lazy prefetch from being created when automatic history
                // is off.
                MAX_CONCURRENT_REQUESTS - if (automaticHistoryEnabled && guidePrefetch.busy) 1 else 0
            }

    /**
     * In full-guide mode the request window comes from the retention policy instead of the
     * presented window.
     */
    private fun sourceWindow(now: Instant): EpgWindow =
        if (mtbFullGuide) EpgRetention.fullRequestWindow(now) else presentation
    private fun EpgSyncState.dueForSource(
        now: Instant,
        channelId: String? = null,
    ): Boolean {
        val window = sourceWindow(now)
        // A channel counts as a full-guide candidate only when full guide is on and the channel is
        // in the visible list.
        val fullGuideCandidate =
            mtbFullGuide && visible.any { it.id == channelId }
        return due(window, now, scope.protocol, mtbFullGuide, fullGuideCandidate)
    }

    fun setPlaybackPriority(enabled: Boolean) {
        // Priority is only honoured in full-guide or automatic-history mode; in any other mode,
        // enabling it resolves to false.
        val requested = enabled && (mtbFullGuide || automaticHistoryEnabled)
        // Repeating the current value is a no-op, so nothing is cancelled or re-pumped.
        if (requested == playbackPriority) return
        playbackPriority = requested
        if (automaticHistoryEnabled) {
            guidePrefetch.cancel()
            if (requested) {
                cancelAdjacentRequest()
                // Retire every Stalker comparison slot when playback takes priority.
                comparisonGeneration += 1
                pendingComparison = null
                comparisonBusy = false
                active.values.forEach { request ->
                    request.cancelled = true
                    request.token.cancel()
                }
                pending.clear()
            }
        }
        if (requested) {
            // Delay background work briefly and keep only the first live request running.
            backgroundNextAt = clock.millis() + 250L
            // Requests are kept in insertion order, so the earliest non-cancelled request is the
            // one that survives.
            val running = active.values.firstOrNull { !it.cancelled }
            active.values
                .filter { it !== running }
                .forEach { request ->
                    request.cancelled = true
                    request.token.cancel()
                }
            // The queue is rebuilt after the cancellations so that the pump below sees only the
            // surviving request.
            rebuildQueue()
        }
        if (!requested) {
            // Turning priority off drops the scheduled wake and clears the delay, so background
            // work becomes eligible at once.
            backgroundWake?.cancel()
            backgroundWake = null
            backgroundNextAt = 0L
        }
        pump()
    }
    fun requestGuideTime(
        channelId: String,
        anchor: Instant,
        schedule: Boolean = true,
    ) {
        if (closed) return
        val previous = guideTime
        // The target is stored even when history is disabled, so it is available if other code
        // reads it.
        guideTime = channelId to anchor
        if (!historyEnabled) return
        // targetHistory is reported on every call, before the duplicate check below.
        val date = adapter.epgHistoryDate(anchor)
        diagnostics.targetHistory(scope, channelId, date)
        // A repeat request for the same channel on the same provider date returns here. It emits
        // no event, does not cancel the prefetch and does not pump; two anchors an hour apart on
        // one date behave this way.
        if (
            previous?.first == channelId &&
            adapter.epgHistoryDate(previous.second) == date
        ) {
            return
        }
        diagnostics.emit(
            scope = scope,
            stage = "history_target",
            channelId = channelId,
            fields = mapOf("provider_date" to date.toString(), "reason" to "target_requested"),
        )
        // A new target preempts a running automatic prefetch.
        if (automaticHistoryEnabled) guidePrefetch.cancel()
        // Passing schedule = false lets a caller set the target now and pump later.
        if (schedule) pump()
    }

    fun compareCachedStalkerChannel(
        requestedId: String? = null,
        includeSnapshot: Boolean = false,
        compareTimezones: Boolean = false,
    ): Boolean {
        // A timezone comparison implies a snapshot, so it also needs snapshot support from the
        // adapter.
        val snapshotNeeded = includeSnapshot || compareTimezones
        // Comparison runs only while diagnostics are enabled.
        if (!diagnostics.enabled) return false
        if (
            scope.protocol != MediaProtocol.STALKER ||
            closed || suspended || providerPaused ||
            (playbackPriority && automaticHistoryEnabled) ||
            (snapshotNeeded && !adapter.supportsEpgSnapshot) ||
            (compareTimezones &&
                adapter !is StalkerEpgTimezoneProbe) ||
            !initialized ||
            comparisonBusy ||
            active.values.any { it.comparison != null } ||
            clock.millis() < storageRetryAt ||
            // At most one comparison per minute.
            lastComparisonAt?.let {
                val elapsed = clock.millis() - it
                // A negative elapsed time, from a clock moved backwards, does not block a new
                // comparison.
                elapsed in 0 until 60_000L
            } == true
        ) return false
        // An explicit id must be 1 to 20 ASCII digits and already in the catalogue; otherwise
        // nothing is dispatched.
        if (requestedId != null && (!requestedId.matches(Regex("[0-9]{1,20}")) || !catalogue.containsKey(requestedId))) return false
        // With no explicit id, the focused channel comes first, then the visible channels, then
        // the rest of the catalogue. Duplicates are dropped, ids missing from the catalogue are
        // filtered out, and at most 128 candidates are kept.
        val candidateIds = requestedId
            ?.let(::listOf)
            ?: (
                listOfNotNull(focused) +
                    visible.map { it.id } +
                    catalogue.keys
                )
                .distinct()
                .filter(catalogue::containsKey)
                .take(MAX_CACHED_CHANNELS)
        if (candidateIds.isEmpty()) return false
        // Mark busy on this thread before handing the comparison to the storage worker.
        comparisonBusy = true
        lastComparisonAt = clock.millis()
        comparisonGeneration += 1
        // The generation is captured so a result can be matched against comparisonGeneration;
        // setPlaybackPriority raises that counter to retire any comparison in flight.
        val generation = comparisonGeneration
        // The presentation window is copied on this thread so the IO task does not read the
        // mutable field.
        val comparisonWindow = presentation
        ioWorker.execute {
            compareCachedStalkerChannelOnIo(
                candidateIds,
                comparisonWindow,
                snapshotNeeded,
                compareTimezones,
                generation,
                requestedId,
            )
        }
        // True means only that a comparison was handed to ioWorker, not that it finished.
        return true
    }

    // Runs on ioWorker: reads the cached rows of the candidates (AndroidEpgStore reads at most 24
    // ids at once, so in chunks), takes the requested channel or else the first one with cached
    // events, and queues its comparison on main unless a newer comparison or close retired it.
    private fun compareCachedStalkerChannelOnIo(
        candidateIds: List<String>,
        window: EpgWindow,
        snapshotNeeded: Boolean,
        compareTimezones: Boolean,
        generation: Long,
        requestedId: String?,
    ) {
        val cached = runCatching {
            candidateIds.chunked(24).firstNotNullOfOrNull { chunk ->
                val rows = store.read(scope, chunk, window)
                chunk.firstNotNullOfOrNull { id ->
                    rows[id]?.takeIf { requestedId != null || it.eventsCount > 0 }?.let { id to it }
                }
            }
        }
        main.execute {
            if (generation != comparisonGeneration || closed) return@execute
            val found = cached.getOrNull()
            if (found == null) {
                comparisonBusy = false
                trace(
                    "comparison",
                    requestedId,
                    null,
                    mapOf("reason" to if (cached.isFailure) "query_failed" else "no_cached_channel", "success" to false),
                )
                return@execute
            }
            val (channelId, stored) = found
            pendingComparison = Comparison(channelId, stored.eventsCount, stored.events.size, snapshotNeeded, compareTimezones)
            pump()
        }
    }

/*
 * Keeps programme guide state for a catalogue of live channels and answers per-channel state
 * queries by filtering retained rows to the current presentation window. Callers push the
 * catalogue, the visible and nearby channels, and window changes. Each push that needs work runs
 * rebuildQueue, initialize, an optional queryLocal and then pump, in that order. queryGeneration
 * is bumped whenever the set of windows or channels to query changes. Suspending cancels active
 * requests and clears pending ones, and once closed is set every public entry point returns early.
 */
    /**
     * A caller passing the default window gets the current presentation window. Any other window
     * is clamped by bounded first.
     */
    fun state(channelId: String, presentationWindow: EpgWindow = window): ChannelEpgState {
        if (closed) return ChannelEpgState()
        val effective = if (presentationWindow == window) presentation else bounded(presentationWindow)
        // Set.add returns false for a window already held, so repeated calls with the same window
        // do not query again. Only visible channels trigger a query.
        if (effective != presentation && channelId in visible.map { it.id } && extraWindows.add(effective)) {
            // Keep at most two extra windows and query them for the visible channel.
            while (extraWindows.size > 2) extraWindows.remove(extraWindows.first())
            queryGeneration += 1
            queryLocal()
        }
        val retained = views[channelId]
        if (retained != null) {
            // Overlap uses half-open bounds. An event from 10:00 to 10:30 is excluded from a
            // window starting at 10:30, because its end is not after the start.
            val events = retained.state.events.filter {
                it.startInstant < effective.end && it.endInstant > effective.start
            }
            // Precedence matters here. Any overlapping event gives READY even over a stored ERROR.
            // Otherwise ERROR persists, gaps in coverage give LOADING, and a READY row with
            // nothing in range becomes EMPTY.
            val status = when {
                events.isNotEmpty() -> biz.alvavan.universalplayer.media.live.ChannelEpgStatus.READY
                retained.state.status == biz.alvavan.universalplayer.media.live.ChannelEpgStatus.ERROR ->
                    biz.alvavan.universalplayer.media.live.ChannelEpgStatus.ERROR
                missingRanges(effective, retained.coverage).isNotEmpty() ->
                    biz.alvavan.universalplayer.media.live.ChannelEpgStatus.LOADING
                retained.state.status == biz.alvavan.universalplayer.media.live.ChannelEpgStatus.READY ->
                    biz.alvavan.universalplayer.media.live.ChannelEpgStatus.EMPTY
                else -> retained.state.status
            }
            return retained.state.copy(status = status, events = events)
                .also { tracePresentation(channelId, effective, it) }
        }
        // Without a retained row, visible channels show LOADING, or ERROR while storage retry is
        // pending. Other channels get the default state.
        val state = if (channelId in visible.map { it.id }) {
            ChannelEpgState(
                status = if (clock.millis() < storageRetryAt) {
                    biz.alvavan.universalplayer.media.live.ChannelEpgStatus.ERROR
                } else {
                    biz.alvavan.universalplayer.media.live.ChannelEpgStatus.LOADING
                },
            )
        } else {
            ChannelEpgState()
        }
        return state.also { tracePresentation(channelId, effective, it) }
    }

    fun setCatalogue(channels: List<LiveChannel>) {
        if (closed) return
        // The first occurrence of each id is kept before the cap applies. Map equality ignores
        // order, so a reordered but identical catalogue counts as unchanged.
        val normalised = channels.distinctBy { it.id }.take(20_000).associateByTo(LinkedHashMap()) { it.id }
        if (normalised == catalogue) {
            // An unchanged catalogue still has to initialise and drive the queue.
            initialize()
            pump()
            return
        }
        catalogue = normalised
        traceDemand()
        rebuildQueue()
        initialize()
        pump()
    }

    fun setChannels(
        channels: List<LiveChannel>,
        focusedChannelId: String? = null,
        nearbyChannels: List<LiveChannel> = emptyList(),
        allowProvider: Boolean = true,
    ) {
        if (closed) return
        // Captured before the flags are cleared, so a call after suspend forces a refreshed local
        // query below.
        val resumed = suspended || providerPaused
        suspended = false
        if (!allowProvider) suspendProvider() else providerPaused = false
        // Visible and nearby lists are each capped at 12 distinct channels.
        val normalised = channels.distinctBy { it.id }.take(MAX_VISIBLE_CHANNELS)
        val normalisedNearby = nearbyChannels.distinctBy { it.id }.take(MAX_VISIBLE_CHANNELS)
        val previous = visible.map { it.id }
        val focusUnchanged = focusedChannelId == focused
        // A focus change alone also counts as a nearby change.
        val nearbyChanged = !focusUnchanged || normalisedNearby.map { it.id } != nearby.map { it.id }
        if (normalised.map { it.id } != previous || !focusUnchanged) {
            demandStarted = System.nanoTime()
            demandPresented = false
        }
        // Recent means between 0 and 29,999 ms elapsed. A clock that moved backwards gives a
        // negative gap and counts as stale, and a missing timestamp also counts as stale.
        val maintenanceWasRecent = lastMaintenance?.let {
            clock.millis() - it in 0L until 30_000L
        } ?: false
        val instant = clock.instant()
        // A visible channel or the provider snapshot that is due again needs another provider pass.
        val providerDue = initialized && (
            normalised.any { channel ->
                channel.id in catalogue &&
                    channel.id !in active &&
                    !comparisonCoolingDown(channel.id) &&
                    !shortCoolingDown(channel.id, instant, true) &&
                    sync[channel.id]?.dueForSource(instant, channel.id) == true
            } || (adapter.supportsEpgSnapshot &&
                null !in active &&
                snapshot?.dueForSource(instant) == true)
            )
        val adjacent = adjacentRequest
        if (!focusUnchanged || (adjacent != null && normalised.none { it.id == adjacent.channelId })) {
            cancelAdjacentRequest()
        }
        // History prefetch is dropped when focus changes or the focused channel is no longer
        // visible. Status returns to IDLE only if no adjacent request survives.
        if (automaticHistoryEnabled && (
                !focusUnchanged || focusedChannelId !in normalised.map { it.id }
            )
        ) {
            guidePrefetch.cancel()
            if (adjacentRequest == null) historyStatus = EpgHistoryStatus.IDLE
        }
        visible = normalised
        focused = focusedChannelId
        if (guideTime?.first != focusedChannelId) guideTime = null
        // Visible channels are protected in the store only when full guide or history is enabled.
        if (mtbFullGuide || historyEnabled) {
            store.protectChannels(scope, normalised.map { it.id }.toSet())
        }
        nearby = normalisedNearby
        traceDemand()
        // True when the adapter reports a time provenance that differs from the prepared source.
        val provenancePending = adapter.epgTimeProvenance?.takeIf { it != preparedSource } != null
        val protectedGap = focusedNowGap(instant) != null
        // Any one trigger is enough to run the maintenance sequence.
        if (normalised.map { it.id } != previous || nearbyChanged ||
            resumed ||
            !maintenanceWasRecent ||
            providerDue ||
            provenancePending ||
            protectedGap
        ) {
            // Stamped only when stale, so the 30-second interval runs from the first pass rather
            // than from every change.
            if (!maintenanceWasRecent) lastMaintenance = clock.millis()
            // Move the window back to the current time unless it was extended manually.
            if (!manuallyExtended && (clock.instant() < window.start || clock.instant() >= window.end)) {
                resetWindowToNow()
            }
            if (normalised.map { it.id } != previous) {
                queryGeneration += 1
                extraWindows.clear()
            }
            rebuildQueue()
            initialize()
            // Local storage is queried only for a new visible list, a resume or stale maintenance.
            // Refresh is requested only for the last two.
            if (normalised.map { it.id } != previous || resumed || !maintenanceWasRecent) {
                queryLocal(refresh = resumed || !maintenanceWasRecent)
            }
            pump()
        }
    }

    /**
     * A clamped window equal to the current one changes nothing. Otherwise the extra windows are
     * discarded and storage is queried again.
     */
    fun setPresentationWindow(value: EpgWindow) {
        if (closed) return
        val bounded = bounded(value)
        if (bounded != presentation) {
            presentation = bounded
            queryGeneration += 1
            extraWindows.clear()
            queryLocal()
        }
    }

    /**
     * Bumping comparisonGeneration makes results of any earlier comparison stale. Active requests
     * are flagged and their tokens cancelled, but they stay in active.
     */
    fun suspendProvider() {
        providerPaused = true
        if (automaticHistoryEnabled) {
            guidePrefetch.cancel()
            historyStatus = EpgHistoryStatus.IDLE
        }
        backgroundWake?.cancel()
        backgroundWake = null
        comparisonGeneration += 1
        pendingComparison = null
        comparisonBusy = false
        // suspend() sets suspended before calling here, so its trace label is "suspended".
        traceGate(if (suspended) "suspended" else "provider_paused")
        active.values.forEach {
            it.cancelled = true
            it.token.cancel()
        }
        pending.clear()
    }

    /**
     * The adjacent request is cancelled and suspended is set before the provider is paused.
     */
    fun suspend() {
        cancelAdjacentRequest()
        suspended = true
        queryGeneration += 1
        suspendProvider()
    }

    /**
     * True only when initialisation and source preparation are finished and provenance matches. It
     * also requires that nothing is active or pending, that the coordinator is open, unsuspended
     * and unpaused, and that the retry time has passed.
     */
    val syncIdle: Boolean
        get() = initialized &&
            !initializing &&
            !sourcePreparing &&
            (adapter.epgTimeProvenance == null || adapter.epgTimeProvenance == preparedSource) &&
            active.isEmpty() &&
            pending.isEmpty() &&
            !closed &&
            !suspended &&
            !providerPaused &&
            clock.millis() >= storageRetryAt

    val syncRetryAtMillis: Long
        get() = storageRetryAt

/*
 * Coordinates a live programme guide for one scope: it keeps the visible time window, the retained
 * per-channel rows and the query state, and it answers requests for the event before or after a
 * given moment on a channel. Adjacent lookups try the retained rows first. They fall back to a
 * twelve-hour store read only when those rows lack full coverage of the span. Store reads run on
 * ioWorker and their results are posted back through main. Only one adjacentRequest is live at a
 * time, because starting a new one or cancelling clears the previous one.
 */
    /**
     * Sets closed first, so every public entry point that checks it returns early from then on.
     * Protected channels are reset to an empty set only in full-guide or history mode.
     */
    fun close() {
        closed = true
        suspend()
        visible = emptyList(); catalogue.clear(); views.clear(); extraWindows.clear(); refreshIds.clear()
        if (mtbFullGuide || historyEnabled) store.protectChannels(scope, emptySet())
        shortAttemptAt.clear()
    }

    /**
     * Past extension is bounded by the retention window widened by pastSeconds, while future
     * extension uses the default bounds.
     */
    val canExtendPast: Boolean get() = window.start > EpgRetention.bounds(clock.instant(), pastSeconds).start
    val canExtendFuture: Boolean get() = window.end < EpgRetention.bounds(clock.instant()).end

    fun extendWindow(direction: Int): Boolean {
        // Only exactly -1 or 1 is accepted, and any other direction returns false without changes.
        if (closed || direction !in listOf(-1, 1)) return false
        val bounds = EpgRetention.bounds(clock.instant(), pastSeconds)
        // Each manual extension adds three hours, clamped to the retention bounds.
        val next = if (direction < 0) {
            // With a window of 10:00–16:00 and a bounds start of 08:00, stepping back gives
            // max(08:00, 07:00) = 08:00.
            EpgWindow(maxOf(bounds.start, window.start.minusSeconds(10_800L)), window.end)
        } else {
            EpgWindow(window.start, minOf(bounds.end, window.end.plusSeconds(10_800L)))
        }
        // When clamping leaves the window unchanged, the method returns false and changed() is not
        // called.
        if (next == window) return false; manuallyExtended = true; window = next; changed(); return true
    }

    fun resetWindowToNow() {
        if (closed) return
        // Drops any pending adjacent lookup and guide time, then snaps both window and
        // presentation to the half-hour window around now.
        cancelAdjacentRequest(); guideTime = null; manuallyExtended = false; window = windowAt(clock.instant())
        presentation = window; extraWindows.clear(); queryGeneration++
        queryLocal(); changed()
    }

    fun resolveEvent(event: EpgEvent): EpgEvent? {
        // Returns null unless the event's channel is visible. A match needs an identical channel,
        // event id, start and end, and the first one found in views order wins.
        if (closed || visible.isEmpty() || visible.none { it.id == event.channelId }) return null
        return views.values.asSequence()
            .flatMap { it.state.events.asSequence() }
            .firstOrNull {
                it.channelId == event.channelId && it.eventId == event.eventId &&
                    it.startInstant == event.startInstant && it.endInstant == event.endInstant
            }
    }

    fun requestAdjacentEvent(
        channelId: String, anchor: Instant, eventId: String?, direction: Int,
        allowHistory: Boolean = true, complete: (EpgEvent?) -> Unit
    ): Boolean {
        // Because && binds tighter than ||, playback priority rejects the request only when
        // automatic history is also enabled.
        if (closed || suspended || playbackPriority && automaticHistoryEnabled ||
            direction !in listOf(-1, 1) || visible.isEmpty() || visible.none { it.id == channelId }
        ) return false
        // The previous request is cancelled before the new one is stored, so only the latest
        // request stays current.
        cancelAdjacentRequest()
        val request = AdjacentRequest(channelId, anchor, eventId, direction, complete)
            .also { it.historyAllowed = allowHistory }
        adjacentRequest = request
        val cached = retainedAdjacentEvent(request)
        if (cached != null) {
            finishAdjacent(request, cached)
            return true
        }
        // While storage is not ready, the request is marked waiting. initialize is retried only
        // once storageRetryAt has passed, and otherwise the caller gets null at once.
        if (!initialized || sourcePreparing) {
            request.waiting = true
            if (clock.millis() >= storageRetryAt) initialize() else finishAdjacent(request, null)
        } else startAdjacentRead(request)
        return true
    }

    private fun retainedAdjacentEvent(request: AdjacentRequest): EpgEvent? {
        // A backward request on a channel with incomplete history bypasses the cache.
        if (historyEnabled && !automaticHistoryEnabled && request.direction < 0 && request.historyAllowed &&
            incompleteHistory.containsKey(request.channelId)
        ) return null
        // Cached rows are not trusted while the source is preparing or when the adapter's time
        // provenance differs from preparedSource.
        if (sourcePreparing || adapter.epgTimeProvenance?.let { it != preparedSource } == true) return null
        val row = views[request.channelId] ?: return null
        if (row.state.status == ChannelEpgStatus.ERROR) return null
        val bounds = EpgRetention.bounds(clock.instant(), pastSeconds)
        if (request.anchor < bounds.start || request.anchor >= bounds.end) return null
        val events = row.state.events.filter { it.channelId == request.channelId }
        val focused = EpgPresentation.focused(events, request.anchor, request.eventId)
        val reference = focused?.startInstant ?: request.anchor
        val candidates = events.filter { it.startInstant in bounds.start..<bounds.end }
        val event = EpgTimelineLayout.neighbour(candidates, reference, request.direction) ?: return null
        // Spans the anchor, the reference and the neighbour's start, ending 1 ms past the latest
        // of them and capped at bounds.end. For example, an anchor of 12:10, a reference of 12:00
        // and a neighbour at 11:30 give 11:30 to 12:10:00.001. The event is returned only if the
        // row's coverage has no gap there.
        val window = EpgWindow(
            minOf(event.startInstant, reference, request.anchor),
            minOf(bounds.end, maxOf(event.startInstant, reference, request.anchor).plusMillis(1))
        )
        return event.takeIf { missingRanges(window, row.coverage).isEmpty() }
    }

    fun cancelAdjacentRequest() {
        // Status is reset to IDLE, and changed() is called only when it was not already idle.
        adjacentRequest?.historyToken?.cancel(); adjacentRequest = null
        if (historyStatus != EpgHistoryStatus.IDLE) { historyStatus = EpgHistoryStatus.IDLE; changed() }
    }

    fun revealAdjacentEvent(event: EpgEvent): Boolean {
        if (closed || suspended || resolveEvent(event) == null) return false
        val bounds = EpgRetention.bounds(clock.instant(), pastSeconds)
        if (event.startInstant !in bounds.start..<bounds.end) return false
        // The window only ever grows, to include the event's start and its end capped at
        // bounds.end.
        val revealed =
            EpgWindow(minOf(window.start, event.startInstant), maxOf(window.end, minOf(bounds.end, event.endInstant)))
        manuallyExtended = true
        window = revealed; return true
    }

    /**
     * Identity comparison means any replaced or cancelled request stops here.
     */
    private fun adjacentCurrent(request: AdjacentRequest) =
        adjacentRequest === request && !closed && !suspended && visible.any { it.id == request.channelId }

    private fun startAdjacentRead(request: AdjacentRequest) {
        // The running flag stops a second read from starting for the same request.
        if (!adjacentCurrent(request) || request.running) return
        request.waiting = false
        request.first = true
        request.pivot = request.anchor
        val bounds = EpgRetention.bounds(clock.instant(), pastSeconds)
        // Clamps the anchor into [bounds.start, bounds.end − 1 ms]. An anchor past the end becomes
        // the last millisecond inside the bounds.
        val pivot = maxOf(bounds.start, minOf(request.anchor, bounds.end.minusMillis(1)))
        // Read twelve hours on the requested side of the pivot.
        val range = if (request.direction < 0) {
            // The backward range ends 1 ms after the pivot, so an event starting exactly at the
            // pivot is included.
            EpgWindow(maxOf(bounds.start, pivot.minusSeconds(43_200L)),
                minOf(bounds.end, pivot.plusMillis(1)))
        } else {
            EpgWindow(pivot, minOf(bounds.end, pivot.plusSeconds(43_200L)))
        }
        readAdjacentWindow(request, range, bounds)
    }

    private fun readAdjacentWindow(request: AdjacentRequest, range: EpgWindow, bounds: EpgWindow) {
        if (!adjacentCurrent(request)) return
        request.running = true
        // Generation and stamp are captured before the hand-off, so delivery can compare them
        // against the values current at that time.
        val generation = sourceGeneration
        val sourceStamp = sourceStamp
        ioWorker.execute {
            val rows = runCatching {
                // The stamp is checked before and after the read, so a source swap during the read
                // is reported as a failure rather than as stale rows.
                if (store.sourceStamp(scope) != sourceStamp) throw SourceChanged()
                store.read(scope, listOf(request.channelId), range)[request.channelId].also {
                    if (store.sourceStamp(scope) != sourceStamp) throw SourceChanged()
                }
            }
            // The result goes back through main with its range and bounds, whether the read
            // succeeded or failed.
            main.execute { onAdjacentWindowRead(request, generation, rows, range, bounds) }
        }
    }

/*
 * Steps a live channel's guide to the next or previous programme. Stored windows are read on the
 * I/O executor, and every result is handled on the main executor, which owns the mutable state. A
 * backward step that finds nothing can fall back to a day-by-day history chain: it checks the
 * store's record for a day, asks the provider for a page on the worker, then merges that page on
 * the I/O executor. Each asynchronous step compares its captured sourceGeneration, sourceStamp and
 * prepared source with the current ones and stops once the source has moved on. Completion clears
 * the single adjacent request and may pump queued work.
 */
  // Handles the result of one adjacent window read back on the main thread.
  private fun onAdjacentWindowRead(
    request: AdjacentRequest,
    generation: Long,
    result: Result<StoredEpg?>,
    range: EpgWindow,
    bounds: EpgWindow
  ) {
    // Cleared first so that the running guards in startHistoryRead and resumeAdjacentRead do not
    // block the follow-up step.
    request.running = false
    if (!adjacentCurrent(request)) return
    if (generation != sourceGeneration || sourcePreparing || result.exceptionOrNull() is SourceChanged) {
      return finishAdjacent(request, null)
    }
    val epg = result.getOrNull()
    // A failed read or a limited guide ends the step with no event rather than searching partial
    // data.
    if (result.isFailure || (epg != null && epg.limited)) return finishAdjacent(request, null)
    if (historyEnabled && !automaticHistoryEnabled && request.direction < 0 && request.historyAllowed &&
      incompleteHistory[request.channelId] != null) {
      request.historyDate = incompleteHistory[request.channelId]
      return startHistoryRead(request)
    }
    val events = (epg?.events ?: emptyList()).filter { it.channelId == request.channelId }
    // Only the first read fixes the pivot: the start of the focused event when it is found,
    // otherwise the anchor.
    if (request.first) {
      request.pivot = EpgPresentation.focused(events, request.anchor, request.eventId)?.startInstant
        ?: request.anchor
      request.first = false
    }
    val event = EpgTimelineLayout.neighbour(
      events.filter {
        // A backward search ignores events before the window just read, so earlier programmes are
        // reached only by widening.
        it.startInstant >= (if (request.direction < 0) maxOf(bounds.start, range.start) else bounds.start) &&
          it.startInstant < bounds.end
      },
      request.pivot,
      request.direction
    )
    if (event != null) {
      // The found events are kept locally along with the store's count and earliest and latest
      // times for this range.
      val horizon = epg?.let { EpgHorizon(it.eventsCount, it.earliest, it.latest) }
      mergeLocal(ViewKey(request.channelId, range), ChannelEpgState(ChannelEpgStatus.READY, events, horizon))
      return finishAdjacent(request, event)
    }
    // Keep stepping through the bounds while the stored guide still reaches beyond this range.
    val extend = if (request.direction < 0) {
      // For example, with a range starting at 06:00 and the stored guide reaching back to 02:00
      // before the pivot, the next read covers 18:00 of the day before up to 06:00, clipped to
      // bounds.start.
      range.start > bounds.start && epg != null &&
        epg.earliest.let { it != null && it < range.start && it < request.pivot }
    } else {
      range.end < bounds.end && epg != null &&
        epg.latest.let { it != null && it > range.end }
    }
    if (extend) {
      val next = if (request.direction < 0) {
        EpgWindow(maxOf(bounds.start, range.start.minusSeconds(12L * 60L * 60L)), range.start)
      } else {
        EpgWindow(range.end, minOf(bounds.end, range.end.plusSeconds(12L * 60L * 60L)))
      }
      return readAdjacentWindow(request, next, bounds)
    }
    // An empty result waits for an active load that could still fill this channel. After one
    // source retry it finishes instead.
    if (!request.sourceRetry && active.values.any {
        !it.cancelled && it.comparison == null &&
          (it.channel == null || it.channel?.id == request.channelId)
      }
    ) {
      request.waiting = true
      return
    }
    finishAdjacent(request, null)
  }

  private fun resumeAdjacentRead() {
    val request = adjacentRequest ?: return
    if (!request.waiting || request.running || !adjacentCurrent(request)) return
    if (clock.millis() < storageRetryAt) return finishAdjacent(request, null)
    if (!initialized || sourcePreparing) return
    if (!active.values.none {
        !it.cancelled && it.comparison == null &&
          (it.channel == null || it.channel?.id == request.channelId)
      }
    ) return

    // Marks the single retry, so an empty result from this reread finishes the request rather than
    // waiting again.
    request.sourceRetry = true
    startAdjacentRead(request)
  }

  private fun finishAdjacent(request: AdjacentRequest, event: EpgEvent?) {
    if (!adjacentCurrent(request)) return
    // Only backward steps fall back to history, and only while history is allowed and the provider
    // is not paused.
    if (event == null && historyEnabled && request.direction < 0 && request.historyAllowed &&
      !providerPaused) {
      val bounds = EpgRetention.bounds(
        clock.instant(),
        pastSeconds
      )
      if (request.anchor > bounds.start) {
        // An interactive past scroll takes priority over optional
        // Stalker Guide enrichment.
        if (automaticHistoryEnabled && guidePrefetch.busy) guidePrefetch.cancel()
        return startHistoryRead(request)
      }
    }
    adjacentRequest = null
    // The LOADING status set by the history chain is cleared here, and the change is reported
    // once.
    if (historyStatus == EpgHistoryStatus.LOADING) {
      historyStatus = EpgHistoryStatus.IDLE
      changed()
    }
    request.complete(event)
    if (automaticHistoryEnabled) pump()
  }

  private fun startHistoryRead(request: AdjacentRequest) {
    if (!adjacentCurrent(request) || request.running) return
    val channel = catalogue[request.channelId] ?: run {
      request.historyAllowed = false
      return finishAdjacent(request, null)
    }
    // The day is looked up for the instant just before the pivot, because the neighbour sought
    // lies earlier. It is then kept for later steps.
    val date = request.historyDate ?: adapter.epgHistoryDate(request.pivot.minusMillis(1L))
      .also { request.historyDate = it }
    // The chain stops at the oldest day inside pastSeconds, after 32 days stepped, or after 8
    // provider pages for this request.
    if (date < adapter.epgHistoryDate(clock.instant().minusSeconds(pastSeconds)) ||
      request.historyDates >= 32 ||
      request.historyPages >= 8) {
      request.historyAllowed = false
      return finishAdjacent(request, null)
    }
    request.running = true
    historyStatus = EpgHistoryStatus.LOADING
    changed()
    // Every step of this history chain is checked against the source captured here.
    val sourceStamp = sourceStamp
    val sourceGeneration = sourceGeneration

    ioWorker.execute {
      val cached = runCatching {
        request.historyToken.throwIfCancelled()
        // A store whose stamp no longer matches the one captured fails the read as SourceChanged.
        if (store.sourceStamp(scope) != sourceStamp) throw SourceChanged()
        store.historyDate(scope, channel.id, date)
      }
      main.execute {
        if (!historyReadCurrent(request, sourceGeneration, sourceStamp)) {
          if (adjacentCurrent(request)) {
            request.running = false
            request.historyAllowed = false
            finishAdjacent(request, null)
          }
          return@execute
        }
        val status = cached.getOrElse {
          return@execute historyReadFailed(request)
        }
        // A day marked incomplete that has no stored record drops the mark and restarts, deriving
        // the date from the pivot again.
        if (status == null && incompleteHistory[channel.id] == date) {
          incompleteHistory.remove(channel.id)
          request.historyDate = null
          request.running = false
          startHistoryRead(request)
          return@execute
        }
        // A fresh stored day needs no provider call, so the chain moves one day back and counts
        // that day.
        if (status != null &&
          status.fresh(clock.instant(), adapter.epgHistoryDate(clock.instant()))) {
          request.running = false
          request.historyDates++
          request.historyDate = date.minusDays(1)
          return@execute startHistoryRead(request)
        }
        // A pending retry time for this day ends the chain in the ERROR status.
        if ((status?.retryAfterMillis ?: 0L) > clock.millis()) {
          return@execute historyReadFailed(request)
        }

        // An incomplete stored day resumes from its cursor, anything else
        // starts from the first page.
        val queryCursor = status?.takeIf { !it.complete }?.cursor ?: EpgHistoryCursor()
        // Counts toward the limit of 8 provider pages.
        request.historyPages++
        // Counted before the provider task is posted; its completion on the
        // main thread decrements it again.
        adjacentProviderRequests++
        worker.execute {
          val result = runCatching {
            request.historyToken.throwIfCancelled()
            val page = adapter.loadEpgHistoryPage(
              channel,
              date,
              queryCursor,
              request.historyToken
            )
            request.historyToken.throwIfCancelled()
            val provenance = request.historyToken.epgRequestTimeProvenance
            // Checked on the worker, so a page fetched under a different time provenance is
            // discarded as a source change.
            if (provenance != null && provenance != preparedSource) throw SourceChanged()
            page
          }
          main.execute {
            adjacentProviderRequests--
            // Resume the queue once this provider request has been accounted for.
            if (!closed && !suspended && playbackPriority) pump()
          }
          // The merge receives failures as well, together with the captured stamp and generation
          // to validate against.
          ioWorker.execute {
            saveHistoryPage(
              request,
              sourceStamp,
              result,
              date,
              queryCursor,
              status,
              channel,
              sourceGeneration
            )
          }
        }
      }
    }
  }

    // Also rejects the step when the adapter's time provenance is set and differs from the
    // prepared source.
    private fun historyReadCurrent(request: AdjacentRequest, generation: Long, stamp: EpgSourceStamp?): Boolean {
      if (!adjacentCurrent(request) || providerPaused || sourcePreparing ||
        generation != this.sourceGeneration || stamp != this.sourceStamp) return false
      val provenance = adapter.epgTimeProvenance
      return provenance == null || provenance == preparedSource
    }

    private fun historyReadFailed(request: AdjacentRequest) {
      if (!adjacentCurrent(request)) return
      request.running = false
      request.historyAllowed = false
      historyStatus = EpgHistoryStatus.ERROR
      changed()
      finishAdjacent(request, null)
    }

/*
 * Coordinates EPG loading for live channels between an io worker and the main executor: store
 * reads and writes run on ioWorker, and their results are always applied on main. initialize loads
 * stored sync states, the snapshot, the source stamp and incomplete-history dates. ensureSource
 * re-prepares the store whenever the adapter's provenance token changes. After either path, the
 * channel queue is rebuilt, a local query runs, pump is called, and adjacent reads resume. History
 * reads save each page on the worker, then finishHistoryPage chooses whether to advance to the
 * previous day, fetch another page or give up.
 */
    // Runs on the io worker: stores the fetched history page, or the failed attempt, for one date.
    private fun saveHistoryPage(
        request: AdjacentRequest,
        stamp: EpgSourceStamp?,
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
            if (!historyReadCurrent(request, generation, stamp) ||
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
        stamp: EpgSourceStamp?
    ) {
        // The read is stale; if the adjacent request itself is still current, it is stopped with
        // history disabled and finished with no event, otherwise nothing is done.
        if (!historyReadCurrent(request, generation, stamp)) {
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
            historyReadFailed(request)
            return
        }
        val page = saved.getOrNull()
        if (page == null) {
            historyReadFailed(request)
            return
        }
        when {
            page.complete -> {
                request.historyDates += 1
                request.historyDate = date.minusDays(1)
                startAdjacentRead(request)
            }
            request.historyPages < 8 -> startHistoryRead(request)
            else -> historyReadFailed(request)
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
                        fields = mapOf("reason" to "initialization_failed", "error_class" to "storage_failure")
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
                        fields = mapOf("reason" to "initialization_failed", "error_class" to "storage_failure")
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

/*
 * Schedules guide-data (EPG) fetches for live channels, deciding on each pump() pass which
 * per-channel request or catalogue-wide snapshot request may start next. Callers feed state in
 * through the shared fields: lifecycle flags, the focused channel and its selected guide time, the
 * catalogue and visible rows, the pending queue, per-channel sync states and retained views. The
 * active map holds the requests in flight and caps them at the concurrency limit. Comparison
 * requests, playback priority and source preparation each take precedence in turn before the
 * ordinary work. publishIdle() reports idle/busy transitions through the changed callback.
 */
    /**
     * Runs one scheduling pass and may start several requests. Every branch that cannot proceed
     * returns without starting anything, so pump() must be called again when the blocking state
     * changes.
     */
    private fun pump() {
        if (closed || suspended || providerPaused || !initialized || clock.millis() < storageRetryAt) {
            // The when checks its reasons in the same order as the condition, so only the first
            // blocking reason is traced.
            traceGate(
                reason = when {
                    closed -> "closed"
                    suspended -> "suspended"
                    providerPaused -> "provider_paused"
                    clock.millis() < storageRetryAt -> "storage_backoff"
                    else -> "initializing"
                },
            )
            return
        }
        val now = clock.instant()
        // Example: with backgroundNextAt at 5000 and the clock at 3000, one wake is scheduled 2000
        // ms later. The null check keeps it to a single wake, and the callback clears the field
        // before it pumps again.
        if (playbackPriority && scheduleBackground != null) {
            val deferredUntil = clock.millis()
            if (deferredUntil < backgroundNextAt) {
                if (backgroundWake == null) {
                    backgroundWake = scheduleBackground.invoke(backgroundNextAt - clock.millis()) {
                        backgroundWake = null
                        pump()
                    }
                }
                return
            }
        }
        // The pending comparison stays queued until a slot is free, its channel is not already
        // active and, when it needs the snapshot, no snapshot request is in flight. A channel
        // missing from the catalogue ends the comparison as a traced failure.
        pendingComparison?.let { request ->
            if (
                active.size < concurrency &&
                !active.containsKey(request.channelId) &&
                (!request.includeSnapshot || !active.containsKey(null))
            ) {
                pendingComparison = null
                val channel = catalogue[request.channelId]
                if (channel == null) {
                    comparisonBusy = false
                    trace(
                        "comparison",
                        request.channelId,
                        null,
                        mapOf("reason" to "unobserved_channel", "success" to false),
                    )
                } else {
                    start(channel, request)
                }
            }
        }
        // While a comparison is queued or running, the source is not prepared here. The pass only
        // waits until preparation has finished and the prepared source matches the adapter's
        // current time provenance.
        val comparisonInProgress = comparisonBusy || active.values.any { it.comparison != null }
        if (!comparisonInProgress) {
            if (!ensureSource()) return
        } else {
            if (sourcePreparing) return
            val neededTimeProvenance = adapter.epgTimeProvenance
            if (neededTimeProvenance != null && neededTimeProvenance != preparedSource) return
        }
        if (playbackPriority && automaticHistoryEnabled) {
            // During playback only the guide prefetch for the focused channel may run.
            if (active.isEmpty() && !guidePrefetch.providerBusy && adjacentProviderRequests <= 0) {
                focused?.let(catalogue::get)?.let { candidate ->
                    val anchor = guideTime?.takeIf { it.first == candidate.id }?.second ?: clock.instant()
                    val date = adapter.epgHistoryDate(anchor)
                    guidePrefetch.select(candidate, sourceStamp, adapter.epgTimeProvenance, date, true)
                }
            }
            return
        }
        // A historical date is used only when the selected guide time falls on a different history
        // date than now, so choosing a time earlier today still counts as today.
        if (automaticHistoryEnabled && !comparisonBusy) {
            adjacentRequest?.let { current ->
                if (current.running && !guidePrefetch.busy) return
            }
            focused?.let(catalogue::get)?.let { candidate ->
                val selected = guideTime?.takeIf { it.first == candidate.id }?.second
                val historicalDate = selected?.let(adapter::epgHistoryDate)
                    ?.takeIf { it != adapter.epgHistoryDate(now) }
                if (historicalDate != null) {
                    guidePrefetch.select(
                        candidate,
                        sourceStamp,
                        adapter.epgTimeProvenance,
                        historicalDate,
                    )
                    if (guidePrefetch.priorityBusy) return
                }
                if (active.containsKey(candidate.id)) return
                val previous = sync[candidate.id]
                // The focused channel qualifies if it has never synced, is due for refresh or has
                // a now gap, provided neither the short-attempt cooldown nor its retryAfterMillis
                // blocks it.
                if (
                    (
                        previous == null ||
                            previous.dueForSource(now, candidate.id) ||
                            focusedNowGap(now) != null
                        ) &&
                    !shortCoolingDown(candidate.id, now) &&
                    (sync[candidate.id]?.retryAfterMillis ?: 0L) <= clock.millis()
                ) {
                    if (active.size < concurrency) {
                        start(candidate)
                    }
                    // Returns even when every slot is taken, so pending channels never claim a
                    // slot ahead of an eligible focused channel.
                    return
                }
                guidePrefetch.select(
                    candidate,
                    sourceStamp,
                    adapter.epgTimeProvenance,
                    historicalDate,
                )
                if (guidePrefetch.priorityBusy) return
            }
        }
        // Trace only: it records why the focused channel did or did not qualify, and it changes no
        // state.
        focused?.let { targetId ->
            val state = sync[targetId]
            traceGate(
                reason = when {
                    targetId !in catalogue -> "not_observed"
                    active.containsKey(targetId) -> "in_flight"
                    comparisonCoolingDown(targetId) -> "comparison_cooldown"
                    (state?.retryAfterMillis ?: 0L) > clock.millis() -> "backoff"
                    focusedNowGap(now)?.id == targetId -> "now_gap"
                    state != null && !state.dueForSource(now, targetId) -> "ttl_fresh"
                    active.size >= concurrency -> "concurrency_limit"
                    else -> "eligible"
                },
                channelId = targetId,
                state = state,
            )
        }
        val comparisonSnapshotInFlight = pendingComparison?.includeSnapshot == true ||
            active.values.any { it.comparison?.includeSnapshot == true }
        val comparisonSnapshotEligible = clock.millis() >= comparisonSnapshotRetryAt
        // The snapshot gate is traced only when the adapter supports snapshots.
        if (adapter.supportsEpgSnapshot) {
            traceGate(
                reason = when {
                    active.containsKey(null) -> "in_flight"
                    comparisonSnapshotInFlight || !comparisonSnapshotEligible -> "comparison_cooldown"
                    (snapshot?.retryAfterMillis ?: 0L) > clock.millis() -> "backoff"
                    snapshot?.dueForSource(now) == false -> "ttl_fresh"
                    else -> "eligible"
                },
                state = snapshot,
                snapshotGate = true,
            )
        }
        // The snapshot path is entered while a snapshot is in flight, or when none is blocked by a
        // comparison or its retry time, channels are known and the snapshot is not fresh.
        if (
            adapter.supportsEpgSnapshot &&
            (
                active.containsKey(null) ||
                    (
                        !comparisonSnapshotInFlight &&
                            comparisonSnapshotEligible &&
                            (visible.isNotEmpty() || catalogue.isNotEmpty()) &&
                            snapshot?.dueForSource(now) != false
                        )
                )
        ) {
            // The focused channel may run beside the snapshot only when no other channel request
            // is active.
            focused?.let(catalogue::get)?.let { target ->
                if (
                    !comparisonCoolingDown(target.id) &&
                    !shortCoolingDown(target.id, now, true) &&
                    active.keys.none { it != null } &&
                    active.size < concurrency
                ) {
                    val previous = sync[target.id]
                    if (previous == null || previous.dueForSource(now, target.id)) {
                        pending.remove(target.id)
                        // Supplemental is true only when the sync state is still fresh, that is,
                        // when the now gap alone justifies the fetch.
                        val supplemental = sync[target.id]?.dueForSource(now, target.id) == false
                        start(target, null, supplemental)
                    } else if (focusedNowGap(now)?.id == target.id) {
                        pending.remove(target.id)
                        val supplemental = sync[target.id]?.dueForSource(now, target.id) == false
                        start(target, null, supplemental)
                    }
                }
            }
            if (
                !active.containsKey(null) &&
                !comparisonSnapshotInFlight &&
                comparisonSnapshotEligible &&
                active.size < concurrency
            ) {
                start(null)
            }
            // Returns here, so the pending queue is never drained while snapshots are supported.
            publishIdle()
            return
        }
        // Without snapshot support, a now-gap fetch for the focused channel comes first, then
        // pending channels in insertion order until the concurrency limit is reached.
        if (!active.containsKey(null)) {
            if (active.size < concurrency) {
                focusedNowGap(now)?.let { target ->
                    pending.remove(target.id)
                    start(target, null, sync[target.id]?.dueForSource(now, target.id) == false)
                }
            }
            val iterator = pending.entries.iterator()
            while (active.size < concurrency && iterator.hasNext()) {
                val (channelId, channel) = iterator.next()
                // Each entry is removed before it is checked, so a channel skipped for cooldown or
                // freshness leaves the queue rather than waiting in it.
                iterator.remove()
                if (active.containsKey(channelId) ||
                    comparisonCoolingDown(channelId) ||
                    shortCoolingDown(channelId, now, true)
                ) {
                    continue
                }
                val previous = sync[channelId]
                if (previous == null || previous.dueForSource(now, channelId)) start(channel)
            }
            publishIdle()
        }
    }

    /**
     * Applies only to STALKER with snapshot support while no query, source preparation or
     * comparison is under way. Example: retained coverage runs 10:00–12:00, one event ends at
     * 10:55 and the next starts at 11:05. At 11:00 the time is covered but no event spans it, so
     * the channel is returned.
     */
    private fun focusedNowGap(now: Instant): LiveChannel? {
        if (
            scope.protocol != MediaProtocol.STALKER ||
            !adapter.supportsEpgSnapshot ||
            queryRunning ||
            sourcePreparing ||
            comparisonBusy ||
            pendingComparison != null ||
            active.values.any { it.comparison != null }
        ) return null
        val channel = focused?.let(catalogue::get) ?: return null
        // Only a focused channel that is also in the visible rows qualifies.
        if (visible.none { it.id == channel.id }) return null
        if (channel.id in active || comparisonCoolingDown(channel.id)) return null
        if ((sync[channel.id]?.retryAfterMillis ?: 0L) > now.toEpochMilli()) return null
        if (shortCoolingDown(channel.id, now)) return null
        val view = views[channel.id] ?: return null
        // Views in the ERROR status never count as a gap.
        if (view.state.status == ChannelEpgStatus.ERROR) return null
        val selectionCovered = view.coverage.any { now >= it.start && now < it.end }
        val selectionObserved = view.state.events.any { it.startInstant <= now && now < it.endInstant }
        return channel.takeIf { selectionCovered && !selectionObserved }
    }

    /**
     * Only STALKER records cooldowns. With supplementalOnly set, only attempts marked
     * supplementaryNowGap count.
     */
    private fun shortCoolingDown(
        channelId: String,
        now: Instant,
        supplementalOnly: Boolean = false,
    ): Boolean {
        if (scope.protocol != MediaProtocol.STALKER) return false
        val previous = shortAttemptAt[channelId] ?: return false
        if (supplementalOnly && !previous.supplementaryNowGap) return false
        // Two-minute cooldown after a short attempt.
        return now.toEpochMilli() - previous.atMillis < 120_000L
    }

    /**
     * Calls changed only when the idle value flips, so repeated passes in the same state send no
     * notifications.
     */
    private fun publishIdle() {
        val idle = syncIdle
        if (idle == lastIdle) return
        lastIdle = idle
        changed()
    }

/*
 * Loads electronic programme guide data for one provider scope, either for a single channel or as
 * a whole snapshot, and keeps an in-memory copy of per-channel and snapshot sync state. A load
 * passes through three executors: the worker fetches and normalizes events, the I/O executor saves
 * them or records a failure, and the main executor applies the stored states. Each request records
 * the source generation, stamp and time provenance it started with, and sourceCurrent is checked
 * after every hop so that stale work ends in finishSourceChanged. Only the latest request per
 * channel key may apply its result, and after applying it local data is re-queried and pump runs
 * the next load.
 */
    // Loads the guide for one channel (or the whole snapshot when channel is null) on the worker,
    // persists it on the I/O executor and applies the resulting sync state on the main executor.
    private fun start(channel: LiveChannel?, comparison: Comparison? = null, supplementaryNowGap: Boolean = false) {
        if (scope.protocol == MediaProtocol.STALKER && channel != null) {
            // Removing before reinserting moves the channel to the end of insertion order, so
            // trimming from the front drops the oldest attempt once the map passes 20,000.
            shortAttemptAt.remove(channel.id)
            shortAttemptAt[channel.id] = ShortAttempt(clock.millis(), supplementaryNowGap)
            while (shortAttemptAt.size > 20_000) shortAttemptAt.remove(shortAttemptAt.keys.first())
        }
        if (comparison != null) {
            // Both comparison retry gates are set one minute ahead; the snapshot gate moves only
            // when the comparison includes the snapshot.
            lastComparisonAt = clock.millis()
            comparedChannelId = comparison.channelId
            comparisonChannelRetryAt = clock.millis() + 60_000L
            if (comparison.includeSnapshot) comparisonSnapshotRetryAt = clock.millis() + 60_000L
        }
        // Comparisons use the presentation window, while ordinary loads use sourceWindow for the
        // current instant.
        val window = if (comparison == null) sourceWindow(clock.instant()) else presentation
        val attemptId = if (diagnostics.enabled) diagnostics.nextAttemptId() else null
        // Captured now so sourceCurrent can later tell whether the source changed while the
        // request was running.
        val sourceStampAtCall = sourceStamp
        val timeProvenanceAtCall = adapter.epgTimeProvenance
        val generationAtCall = sourceGeneration
        val request = Request(channel, window, attemptId, comparison, sourceStampAtCall, timeProvenanceAtCall, generationAtCall)
        request.attemptId?.let { request.token.epgTrace = EpgTraceContext(diagnostics, scope, it, channel?.id) }
        // Replaces any earlier request for the same key; the main step compares by identity, so
        // the replaced request's result is dropped.
        active[channel?.id] = request
        trace("schedule", channel?.id, request.attemptId, mapOf(
            "snapshot" to (channel == null),
            "channel_name" to channel?.name,
            "active_requests" to active.size,
            "pending_channels" to pending.size,
            "window_start" to request.window.start,
            "window_end" to request.window.end,
            "comparison" to (comparison != null),
            "timezone_comparison" to (comparison?.compareTimezones == true),
        ))
        worker.execute {
            val result = runCatching {
                request.token.throwIfCancelled()
                // Comparisons skip the source check because their results never reach storage.
                if (comparison == null && !sourceCurrent(request)) throw SourceChanged()
                trace("worker_start", channel?.id, request.attemptId, mapOf("snapshot" to (channel == null)))
                if (comparison?.includeSnapshot == true && !comparison.compareTimezones) {
                    // The snapshot's return value is discarded; only the following load produces
                    // results.
                    adapter.loadEpgSnapshot(request.window, request.token)
                    request.token.throwIfCancelled()
                }
                val loaded = when {
                    // The cast fails unless the adapter implements StalkerEpgTimezoneProbe;
                    // runCatching turns that into a failed result.
                    comparison?.compareTimezones == true -> mapOf(
                        requireNotNull(channel).id to (adapter as StalkerEpgTimezoneProbe)
                            .compareEpgTimezones(channel, request.window, request.token),
                    )
                    channel == null -> adapter.loadEpgSnapshot(request.window, request.token)
                    else -> mapOf(channel.id to adapter.loadChannelEpg(channel, request.window, request.token))
                }
                fun emit(
                    stage: String,
                    eventCount: Int = loaded.values.sumOf { it.size },
                ) {
                    trace(stage, channel?.id, request.attemptId, mapOf(
                        "events_count" to eventCount,
                        "channels_count" to loaded.size,
                    ))
                }
                emit("normalized")
                // Above 10,000 channels or 50,000 events, require throws and the load counts as a
                // provider failure, which later calls recordFailure.
                require(loaded.size <= 10_000)
                require(loaded.values.sumOf { it.size } <= 50_000)
                // Each channel is normalized against a fresh clock instant and the retention
                // horizon.
                val normalized = loaded.mapValues { (channelId, events) ->
                    EpgRetention.normalize(channelId, events, clock.instant(), pastSeconds)
                }
                if (diagnostics.enabled) {
                    val accepted = normalized.values.sumOf { it.size }
                    val rawCount = loaded.values.sumOf { it.size }
                    trace("retention", channel?.id, request.attemptId, mapOf(
                        "accepted_count" to accepted,
                        "dropped_count" to rawCount - accepted,
                        "source_start" to normalized.values.asSequence().flatten().minOfOrNull { it.startInstant },
                        "source_end" to normalized.values.asSequence().flatten().maxOfOrNull { it.endInstant },
                    ))
                }
                normalized
            }
            if (result.exceptionOrNull() != null) {
                trace("error", channel?.id, request.attemptId, mapOf(
                    "reason" to "provider_failed",
                    "error_class" to traceErrorClass(result.exceptionOrNull()!!),
                ))
            }
            // The order matters: cancellation wins, then comparisons finish without storage, then
            // a stale source stops the write.
            if (request.cancelled) {
                finishCancelled(request)
                return@execute
            }
            if (request.comparison != null) {
                finishComparison(request, result)
                return@execute
            }
            if (!sourceCurrent(request)) {
                finishSourceChanged(request)
                return@execute
            }
            ioWorker.execute {
                // Cancellation and the source are checked again because time passes while the
                // write waits on the I/O executor.
                if (request.cancelled) {
                    finishCancelled(request)
                    return@execute
                }
                if (!sourceCurrent(request)) {
                    finishSourceChanged(request)
                    return@execute
                }
                val now = clock.instant()
                val stored = runCatching {
                    // A failed load still reaches storage through recordFailure, whose boolean
                    // result is gated the same way as a save.
                    val saved = if (result.exceptionOrNull() == null) {
                        val loaded = result.getOrThrow()
                        val persisted = if (channel == null) {
                            store.saveSnapshot(scope, loaded, now, request.source)
                        } else {
                            store.saveChannel(scope, channel.id, loaded[channel.id].orEmpty(), now, request.source)
                        }
                        if (persisted && mtbFullGuide) {
                            store.markRequestedWindow(scope, channel?.id, request.window, request.source)
                        }
                        trace("db_commit", channel?.id, request.attemptId, mapOf(
                            "events_count" to loaded.values.sumOf { it.size },
                            "channels_count" to loaded.size,
                            "success" to persisted,
                        ))
                        persisted
                    } else {
                        store.recordFailure(scope, channel?.id, now, request.source)
                    }
                    // A false from either a save or recordFailure is reported as a source change.
                    if (!saved) throw SourceChanged()
                    // lastCleanup is only updated on the main executor after success, so it starts
                    // at zero and the first successful store runs cleanup.
                    if (now.toEpochMilli() - lastCleanup >= 60 * 60_000L) store.cleanup(now)
                    val states = if (channel == null) store.syncStates(scope)
                        else store.syncState(scope, channel.id)?.let { mapOf(channel.id to it) }.orEmpty()
                    states to store.snapshotState(scope)
                }
                main.execute {
                    // A result whose request was replaced or removed is ignored without any state
                    // change.
                    if (active[channel?.id] !== request) return@execute
                    // A stale source or a SourceChanged from storage takes precedence over success
                    // or failure handling.
                    if (!sourceCurrent(request) || stored.exceptionOrNull() is SourceChanged) {
                        finishSourceChanged(request)
                        return@execute
                    }
                    active.remove(channel?.id)
                    // While playback has priority, the next background load is held back for 250
                    // ms.
                    if (playbackPriority) backgroundNextAt = clock.millis() + 250L
                    // After close the request is cleared but nothing is applied or scheduled.
                    if (closed) return@execute
                    stored.onSuccess {
                        val (states, snapshotState) = it
                        sync.putAll(states)
                        snapshot = snapshotState
                        request.attemptId?.let { attemptId ->
                            (if (channel != null) listOf(channel.id)
                            else visible.mapNotNull { candidate ->
                                if (result.getOrNull()?.containsKey(candidate.id) == true) candidate.id else null
                            }).forEach { channelId -> traceAttempts[channelId] = attemptId }
                            while (traceAttempts.size > 128) traceAttempts.remove(traceAttempts.keys.first())
                        }
                        if (now.toEpochMilli() - lastCleanup >= 60 * 60_000L) {
                            lastCleanup = now.toEpochMilli()
                        }
                    }.onFailure {
                        trace("error", channel?.id, request.attemptId, mapOf("reason" to "storage_failed", "error_class" to "storage_failure"))
                        // Clearing initialized and setting a 30-second retry point lets later
                        // calls rebuild from storage after the failure.
                        initialized = false
                        storageRetryAt = clock.millis() + RETRY_DELAY_MS
                        changed()
                    }
                    trace("finish", channel?.id, request.attemptId, mapOf(
                        "success" to (stored.isSuccess && result.isSuccess),
                        "reason" to when {
                            // A storage failure is reported ahead of a provider failure when both
                            // happened.
                            stored.isFailure -> "storage_failed"
                            result.isFailure -> "provider_failed"
                            else -> "completed"
                        },
                    ))
                    if (!suspended) {
                        // In full-guide mode a channel load re-queries local data only if that
                        // channel is visible, while snapshot loads always re-query.
                        if (mtbFullGuide && channel != null) {
                            if (visible.any { it.id == channel.id }) queryLocal(true)
                        } else {
                            queryLocal(true)
                        }
                        resumeAdjacentRead()
                        // Scheduling continues only when not suspended, so a suspended coordinator
                        // stops after applying this result.
                        pump()
                    }
                }
            }
        }
    }

/*
 * Loads programme-guide rows for the visible live channels from an EpgStore and folds the results
 * back into coordinator state. queryLocal runs on the main executor, which owns the mutable
 * fields. It finds which time ranges each visible channel lacks, then reads them on ioWorker. The
 * result is handed back through main.execute, where it is applied only if no newer query or source
 * generation has started. The finish handlers clear a request's slot in active, record traces, and
 * then call rebuildQueue and pump to continue the work.
 */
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
        val selectedGuide = guideTime
        ioWorker.execute {
            val started = System.nanoTime()
            val result = runCatching {
                if (store.sourceStamp(scope) != expectedSource) throw SourceChanged()
                val loaded = LinkedHashMap<ViewKey, ChannelEpgState>()
                val evictedSync = LinkedHashMap<String, EpgSyncState>()
                var totalEvents = 0
                var totalChars = 0L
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
                        selectedGuide?.takeIf { it.first == id }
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
                        val rowChars = cached.events.sumOf { it.title.length.toLong() + it.description.length }
                        // Rows past the text or event budget keep only their horizon.
                        if (totalChars + rowChars > MAX_SOURCE_TEXT_CHARS || totalEvents + cached.events.size > MAX_CACHED_EVENTS) {
                            loaded[ViewKey(id, range)] = ChannelEpgState(ChannelEpgStatus.ERROR, sourceHorizon = EpgHorizon(cached.eventsCount, cached.earliest, cached.latest))
                            return@forEach
                        }
                        totalChars += rowChars
                        totalEvents += cached.events.size
                        loaded[ViewKey(id, range)] = ChannelEpgState(
                            status = rowStatus,
                            events = cached.events,
                            sourceHorizon = EpgHorizon(cached.eventsCount, cached.earliest, cached.latest),
                        )
                    }
                }
                // A second stamp check catches a source change that landed while the reads ran.
                if (store.sourceStamp(scope) != expectedSource) throw SourceChanged()
                loaded to evictedSync
            }
            // The rows are applied, or a stale or failed read handled, in onQueryResult.
            main.execute { onQueryResult(coordinatorSourceGeneration, result, generation, ids) }
        }
    }

/*
 * Keeps the live-channel programme guide in step with local storage. Query results arrive in
 * onQueryResult and are merged into a retained view per channel, which is held under channel,
 * event and text-size ceilings; changed() runs whenever any row differs. sourceGeneration and
 * queryGeneration let stale results be dropped or queries rerun, and a SourceChanged failure
 * clears retained state and calls initialize() again. The visible channels and the one being
 * merged are never evicted. Coverage windows per channel are merged, and the gaps inside a
 * requested range are computed from them.
 */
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
        while ((views.size >= MAX_CACHED_CHANNELS && !views.containsKey(key.id)) || counts.first + events.size > MAX_CACHED_EVENTS || counts.second + chars > MAX_SOURCE_TEXT_CHARS) {
            val removed = views.keys.firstOrNull { it !in priority } ?: break
            views.remove(removed)
            counts = mergeLocalTotals(key.id)
        }
        // A single row is also capped at 2,000 events.
        val fits = events.size <= MAX_EVENTS_PER_CHANNEL && counts.first + events.size <= MAX_CACHED_EVENTS && counts.second + chars <= MAX_SOURCE_TEXT_CHARS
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
        while (views.size >= MAX_CACHED_CHANNELS && !views.containsKey(addingId)) {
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
        return merged.takeLast(MAX_COVERAGE_RANGES)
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
        val maxEnd = value.start.plusSeconds(MAX_PRESENTATION_SECONDS)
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

    /**
     * One EPG load, carrying the window, attempt and the source generation it started under.
     * Cancellation is kept both in its own token and in a volatile flag.
     */
    private class Request(
        val channel: LiveChannel?,
        val window: EpgWindow,
        val attemptId: Long?,
        val comparison: Comparison? = null,
        val source: EpgSourceStamp? = null,
        val sourceName: String? = null,
        val sourceGeneration: Long = 0L,
        val token: LiveCancellation = LiveCancellation(),
        @Volatile var cancelled: Boolean = false,
    )

    private data class RetainedRow(
        val state: ChannelEpgState,
        val coverage: List<EpgWindow>,
    )

    private data class ShortAttempt(
        val atMillis: Long,
        val supplementaryNowGap: Boolean,
    )

    private data class Comparison(
        val channelId: String,
        val cached: Int,
        val inWindow: Int,
        val includeSnapshot: Boolean,
        val compareTimezones: Boolean,
    )

    /**
     * Private to this class, so only this class can throw or catch it.
     */
    private class SourceChanged : Exception()

    private fun traceGate(
        reason: String,
        channelId: String? = null,
        state: EpgSyncState? = null,
        snapshotGate: Boolean = false,
    ) {
        if (!diagnostics.enabled) return
        val fields = mapOf(
            "reason" to reason,
            "fetched_at_ms" to state?.fetchedAtMillis,
            "retry_after_ms" to state?.retryAfterMillis,
            "snapshot" to snapshotGate,
            "source_start" to state?.coverageStart,
            "source_end" to state?.coverageEnd,
        )
        // Snapshot gates share one entry; others are tracked per channel.
        val key = if (snapshotGate) "snapshot" else channelId
        /**
         * Emits only when the fields differ from those last traced for this key, so repeated
         * identical gates stay silent.
         */
        if (traceGates[key] == fields) return
        traceGates[key] = fields
        // Keep the dedup cache bounded, dropping the oldest entries first.
        while (traceGates.size > 128) {
            // Keys come out in insertion order, and replacing a value does not move its key, so
            // this removes the key first inserted.
            traceGates.remove(traceGates.keys.first())
        }
        trace("gate", channelId, fields = fields)
    }

    private fun tracePresentation(
        channelId: String,
        range: EpgWindow,
        row: ChannelEpgState,
    ) {
        if (!diagnostics.enabled) return
        val attemptId = traceAttempts[channelId]
        // The attempt id is part of the signature, so a new attempt traces again even when the
        // range and row are unchanged.
        val signature = listOf(range, row.status, row.events, row.sourceHorizon, attemptId)
        if (tracePresentations[channelId] == signature) return
        tracePresentations[channelId] = signature
        // Keep the dedup cache bounded, dropping the oldest entries first.
        while (tracePresentations.size > 128) {
            tracePresentations.remove(tracePresentations.keys.first())
        }
        trace(
            "presentation",
            channelId,
            attemptId,
            mapOf(
                "events_count" to row.events.size,
                "status" to row.status.name.lowercase(),
                "window_start" to range.start,
                "window_end" to range.end,
                "cache_events_count" to row.sourceHorizon?.eventsCount,
                "source_start" to row.sourceHorizon?.earliest,
                "source_end" to row.sourceHorizon?.latest,
            ),
        )
        val selected = guideTime?.takeIf { it.first == channelId }
        if (selected != null) {
            // Runs on every presentation that passes the dedup check, but only for the channel
            // selected in guideTime.
            diagnostics.historyEvents(
                scope,
                channelId,
                adapter.epgHistoryDate(selected.second),
                "history_projected",
                row.events,
                mapOf(
                    "window_start" to range.start,
                    "window_end" to range.end,
                ),
            )
        }
    }

    /**
     * Checks run in order and the first match wins; any throwable that matches none of them is
     * reported as provider_failure.
     */
    private fun traceErrorClass(cause: Throwable): String = when (cause) {
        is CancellationException -> "cancelled"
        is LiveFailure -> cause.reason.name.lowercase()
        is IllegalArgumentException -> "invalid_response"
        else -> "provider_failure"
    }
    /**
     * Data class equality on id and window lets two views of the same channel and range compare
     * equal as map keys.
     */
    internal data class ViewKey(val id: String, val window: EpgWindow)

    private class AdjacentRequest(
        val channelId: String,
        val anchor: Instant,
        val eventId: String?,
        val direction: Int,
        val complete: (EpgEvent?) -> Unit,
    ) {
        /**
         * Starts at anchor and is mutable, while anchor itself keeps the original instant.
         */
        var pivot: Instant = anchor
        var first = true
        var running = false
        var historyAllowed = true
        /**
         * A token separate from any Request's token, kept on this request.
         */
        val historyToken = LiveCancellation()
        var historyPages = 0
        var historyDates = 0
        var historyDate: LocalDate? = null
        var sourceRetry = false
        var waiting = false
    }
}
