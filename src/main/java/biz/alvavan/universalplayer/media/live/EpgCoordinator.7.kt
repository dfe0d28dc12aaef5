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
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.BuildConfig
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgTraceContext
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * providerId and cacheScopeId are used only to build scope; mtbFullGuide turns on requested-window
 * marking and limits re-querying after a channel load to visible channels.
 */
class EpgCoordinator(
    providerId: String,
    private val adapter: LiveAdapter,
    private val worker: ExecutorService,
    private val main: Executor,
    private val store: EpgStore,
    private val ioWorker: ExecutorService,
    private val changed: () -> Unit,
    private val clock: Clock,
    private val diagnostics: EpgDiagnostics,
    cacheScopeId: String,
    private val mtbFullGuide: Boolean,
) {
    /**
     * Thrown inside the load and store steps when the source no longer matches or a save returns
     * false, so the main step treats it as a source change rather than a storage failure.
     */
    private class SourceChanged : Exception()

    private val scope = EpgScope(TransportProvenance.mac(providerId), cacheScopeId)
    @Volatile private var sourceGeneration = 0L
    @Volatile private var sourceStamp: EpgSourceStamp? = null
    /**
     * Keeps 10,800 seconds (3 hours) of past events for the stb application id and 86,400 seconds
     * (24 hours) otherwise; the value is passed to EpgRetention.normalize.
     */
    private val pastSeconds = if (BuildConfig.APPLICATION_ID == "biz.alvavan.universalplayer.stb") 10_800L else 86_400L
    /**
     * Maps a channel id to the diagnostics attempt that last stored it; capped at 128 entries by
     * dropping the oldest insertion.
     */
    private val traceAttempts = LinkedHashMap<String, Long>()
    private val shortAttemptAt = LinkedHashMap<String, ShortAttempt>()
    private var comparedChannelId: String? = null
    private var comparisonSnapshotRetryAt = 0L
    private var comparisonChannelRetryAt = 0L
    private var lastComparisonAt: Long? = null
    private var backgroundNextAt = 0L
    private var closed = false
    private var initialized = false
    private var lastCleanup = 0L
    private var playbackPriority = false
    private var snapshot: EpgSyncState? = null
    private var storageRetryAt = 0L
    private var suspended = false
    private var visible: List<LiveChannel> = emptyList()
    private var pending = LinkedHashMap<String, LiveChannel>()
    /**
     * One in-flight request per channel id, with the null key standing for the snapshot load.
     */
    private val active = LinkedHashMap<String?, Request>()
    private val sync: MutableMap<String, EpgSyncState> = mutableMapOf()
    /**
     * Starts as the half-hour-aligned window around construction time.
     */
    private var presentation: EpgWindow = windowAt(clock.instant())

    companion object {
        fun windowAt(now: Instant): EpgWindow {
            // floorDiv rounds down even before the epoch, so 10:47:12 becomes 10:30:00 and the
            // window runs from 10:00 to 16:30.
            val bucket = Math.floorDiv(now.epochSecond, 1800L) * 1800L
            val current = Instant.ofEpochSecond(bucket)
            return EpgWindow(current.minusSeconds(30 * 60), current.plusSeconds(6 * 3600))
        }
    }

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
                        storageRetryAt = clock.millis() + 30_000L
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
}
