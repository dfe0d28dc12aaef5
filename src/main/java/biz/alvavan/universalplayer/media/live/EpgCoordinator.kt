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
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.MemoryEpgStore
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * ioWorker falls back to worker, so storage and provider work share one executor unless a separate
 * one is passed; changed is invoked after state the owner displays has changed, such as the
 * history status.
 */
class EpgCoordinator(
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
                    Math.floorDiv(now.epochSecond, 30L * 60L) * 30L * 60L,
                )
            // Continuing the example, the window runs from 1,800 s to 25,200 s, a span of 6.5
            // hours.
            return EpgWindow(
                start.minusSeconds(30L * 60L),
                start.plusSeconds(6L * 60L * 60L),
            )
        }
        private const val MAX_COVERAGE_RANGES = 32
    }

    private val scope = EpgScope(accessId, protocol)
    private var initialized = false
    private var queryRunning = false
    private var queryAgain = false
    private var closed = false
    private var suspended = false
    private var providerPaused = false
    private var initializing = false
    private var playbackPriority = false
    private var catalogue = LinkedHashMap<String, LiveChannel>()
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
    private val active = LinkedHashMap<String, Request>()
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
    private var lastIdle = false
    private var lastMaintenance: Long? = null
    private var lastTraceDemand: List<Any>? = null
    @Volatile
    private var preparedSource: String? = null
    @Volatile
    private var sourceGeneration = 0L
    @Volatile
    private var sourcePreparing = false
    @Volatile
    private var sourceStamp: EpgSourceStamp? = null
    private val traceGates = LinkedHashMap<String, Map<String, Any>>()
    private val tracePresentations = LinkedHashMap<String, List<Any>>()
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
            phase = "history_target",
            channelId = channelId,
            data = mapOf("provider_date" to date.toString(), "reason" to "target_requested"),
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
}
