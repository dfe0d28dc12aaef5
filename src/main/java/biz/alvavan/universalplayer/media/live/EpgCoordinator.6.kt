/*
 * Schedules guide-data (EPG) fetches for live channels, deciding on each pump() pass which
 * per-channel request or catalogue-wide snapshot request may start next. Callers feed state in
 * through the shared fields: lifecycle flags, the focused channel and its selected guide time, the
 * catalogue and visible rows, the pending queue, per-channel sync states and retained views. The
 * active map holds the requests in flight and caps them at the concurrency limit. Comparison
 * requests, playback priority and source preparation each take precedence in turn before the
 * ordinary work. publishIdle() reports idle/busy transitions through the changed callback.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock
import java.time.Instant
import kotlin.collections.LinkedHashMap

internal class EpgCoordinator(
    private val scope: EpgScope,
    private val adapter: LiveAdapter,
    private val clock: Clock,
    private val scheduleBackground: ((Long, () -> Unit) -> CategoryBrowseTask)?,
    private val changed: () -> Unit,
) {
    private var initialized = false
    private var suspended = false
    private var closed = false
    private var focused: String? = null
    /**
     * Channel id paired with a selected guide instant; it is used only while the id matches the
     * focused channel, so a stale pair for another channel is ignored.
     */
    private var guideTime: Pair<String, Instant>? = null
    private var providerPaused = false
    @Volatile
    private var adjacentRequest: AdjacentRequest? = null
    private var adjacentProviderRequests = 0
    private var playbackPriority = false
    private var backgroundWake: CategoryBrowseTask? = null
    /**
     * Epoch milliseconds before which background work is deferred while playbackPriority is set.
     */
    private var backgroundNextAt = 0L
    @Volatile
    private var preparedSource: String? = null
    @Volatile
    private var sourcePreparing = false
    @Volatile
    private var sourceStamp: EpgSourceStamp? = null
    private var queryRunning = false
    /**
     * Epoch milliseconds; pump() does nothing until the clock reaches this value.
     */
    private var storageRetryAt = 0L
    private var catalogue = LinkedHashMap<String, LiveChannel>()
    private var visible: List<LiveChannel> = emptyList()
    private var pending = LinkedHashMap<String, LiveChannel>()
    // The null key stands for the snapshot request.
    private val active = LinkedHashMap<String?, Request>()
    private val sync = mutableMapOf<String, EpgSyncState>()
    private val views = LinkedHashMap<String, RetainedRow>()
    private var snapshot: EpgSyncState? = null
    private var window: EpgWindow? = null
    private val shortAttemptAt = LinkedHashMap<String, ShortAttempt>()
    private var pendingComparison: Comparison? = null
    private var comparisonBusy = false
    private var comparisonSnapshotRetryAt = 0L
    /**
     * Starts true, so the first publishIdle() only calls changed when the coordinator is busy.
     */
    private var lastIdle = true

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
        val comparisonStartsNow = comparisonBusy || active.values.any { it.comparison != null }
        if (!comparisonStartsNow) {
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
                epgScope = true,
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
}
