/*
 * Keeps programme guide state for a catalogue of live channels and answers per-channel state
 * queries by filtering retained rows to the current presentation window. Callers push the
 * catalogue, the visible and nearby channels, and window changes. Each push that needs work runs
 * rebuildQueue, initialize, an optional queryLocal and then pump, in that order. queryGeneration
 * is bumped whenever the set of windows or channels to query changes. Suspending cancels active
 * requests and clears pending ones, and once closed is set every public entry point returns early.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Executor

/**
 * Coordinates programme guide state for the live channel views.
 */
internal class EpgCoordinator(
    private val adapter: LiveAdapter,
    private val main: Executor,
    private val clock: Clock,
    private val store: EpgStore,
    private val mtbFullGuide: Boolean,
    private val scope: EpgScope,
    private val historyEnabled: Boolean,
    initialNowUtc: Instant,
) {
    /**
     * Cleared through cancelAdjacentRequest when focus moves or the request's channel leaves the
     * visible list.
     */
    @Volatile
    private var adjacentRequest: AdjacentRequest? = null
    private var backgroundWake: CategoryBrowseTask? = null
    private var closed = false
    private var comparisonBusy = false
    private var comparisonGeneration = 0L
    private var demandPresented = false
    private var focused: String? = null
    /**
     * Pairs a guide time with the channel it belongs to. It is dropped whenever focus moves to
     * another channel.
     */
    private var guideTime: Pair<String, Instant>? = null
    private var initialized = false
    private var initializing = false
    /**
     * Clock millis of the last maintenance pass. setChannels treats a pass as recent for 30
     * seconds after it.
     */
    private var lastMaintenance: Long? = null
    private var manuallyExtended = false
    private var pendingComparison: Comparison? = null

    @Volatile
    private var preparedSource: String? = null
    private var providerPaused = false
    /**
     * Bumped on any change to the visible list, the presentation window or the extra windows, and
     * on suspend.
     */
    private var queryGeneration = 0L
    private var snapshot: EpgSyncState? = null

    @Volatile
    private var sourcePreparing = false
    /**
     * Until the clock reaches this value, visible channels without a retained row report ERROR and
     * syncIdle stays false.
     */
    private var storageRetryAt = 0L
    private var suspended = false
    private var historyStatus = EpgHistoryStatus.IDLE
    /**
     * Keyed by channel id in input order, holding at most 20,000 distinct channels.
     */
    private var catalogue = LinkedHashMap<String, LiveChannel>()
    private var visible = emptyList<LiveChannel>()
    private var nearby = emptyList<LiveChannel>()
    private var pending = LinkedHashMap<String, LiveChannel>()

    // A null key stands for the provider snapshot request.
    private val active = LinkedHashMap<String?, Request>()
    private val sync = mutableMapOf<String, EpgSyncState>()
    private val views = LinkedHashMap<String, RetainedRow>()
    private var demandStarted = 0L
    /**
     * presentation starts equal to window, so the default argument of state() maps to the
     * presentation window.
     */
    private var window = windowAt(initialNowUtc)
    private var presentation = window
    /**
     * Insertion order lets the oldest extra window be evicted first.
     */
    private val extraWindows = linkedSetOf<EpgWindow>()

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
        val normalised = channels.distinctBy { it.id }.take(12)
        val normalisedNearby = nearbyChannels.distinctBy { it.id }.take(12)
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

    companion object {
        // Half-hour aligned window from 30 minutes before the current slot to six hours after it.
        fun windowAt(now: Instant): EpgWindow {
            val start = Instant.ofEpochSecond(
                Math.floorDiv(now.epochSecond, 1800L) * 1800L,
            )
            return EpgWindow(
                start = start.minusSeconds(1800L),
                end = start.plusSeconds(21600L),
            )
        }
    }

}
