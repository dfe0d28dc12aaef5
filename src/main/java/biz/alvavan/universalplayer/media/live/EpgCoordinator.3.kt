/*
 * Coordinates a live programme guide for one scope: it keeps the visible time window, the retained
 * per-channel rows and the query state, and it answers requests for the event before or after a
 * given moment on a channel. Adjacent lookups try the retained rows first. They fall back to a
 * twelve-hour store read only when those rows lack full coverage of the span. Store reads run on
 * ioWorker and their results are posted back through main. Only one adjacentRequest is live at a
 * time, because starting a new one or cancelling clears the previous one.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgPresentation
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgTimelineLayout
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class EpgCoordinator(
    private val adapter: LiveAdapter, private val main: Executor,
    private val clock: Clock, private val store: EpgStore, private val ioWorker: ExecutorService,
    private val mtbFullGuide: Boolean, private val changed: () -> Unit,
    private val scope: EpgScope, private val historyEnabled: Boolean, private val pastSeconds: Long,
) {
    companion object {
        // Half-hour slot holding `now`, from one slot back to six hours ahead.
        fun windowAt(now: Instant): EpgWindow {
            // Floors to a multiple of 1800 seconds. For example, an epochSecond of 4000 gives slot
            // 3600, so the window runs from 1800 to 25200.
            val slot = Instant.ofEpochSecond(Math.floorDiv(now.epochSecond, 1800L) * 1800L)
            return EpgWindow(slot.minusSeconds(1800L), slot.plusSeconds(21600L))
        }
    }

    /**
     * Thrown inside a background read when the store's source stamp no longer matches the captured
     * one, so that runCatching reports the read as a failure.
     */
    private class SourceChanged : Exception()

    /**
     * Retained guide rows keyed by channel id. resolveEvent and the adjacent cache search these in
     * insertion order.
     */
    private val views = LinkedHashMap<String, RetainedRow>()
    private var playbackPriority = false
    /**
     * The starting window comes from the retention bounds at construction time, not from windowAt.
     */
    private var window = EpgRetention.bounds(clock.instant())
    private var presentation = window
    private val refreshIds = LinkedHashSet<String>()
    private val extraWindows = LinkedHashSet<EpgWindow>()
    private val shortAttemptAt = LinkedHashMap<String, ShortAttempt>()
    private var catalogue = LinkedHashMap<String, LiveChannel>()
    private var visible: List<LiveChannel> = emptyList()
    private var historyStatus = EpgHistoryStatus.IDLE
    private val incompleteHistory = mutableMapOf<String, LocalDate>()
    private var guideTime: Pair<String, Instant>? = null
    private var manuallyExtended = false
    private var storageRetryAt = 0L
    private var initialized = false
    private var suspended = false
    private var closed = false
    private var queryGeneration = 0L
    @Volatile private var adjacentRequest: AdjacentRequest? = null
    @Volatile private var sourceGeneration = 0L
    @Volatile private var sourcePreparing = false
    @Volatile private var preparedSource: String? = null
    @Volatile private var sourceStamp: EpgSourceStamp? = null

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
            main.execute { deliverAdjacentWindow(request, coordinator = this, generation, rows, range, bounds) }
        }
    }

}
