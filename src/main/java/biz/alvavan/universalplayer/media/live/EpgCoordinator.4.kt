/*
 * Steps a live channel's guide to the next or previous programme. Stored windows are read on the
 * I/O executor, and every result is handled on the main executor, which owns the mutable state. A
 * backward step that finds nothing can fall back to a day-by-day history chain: it checks the
 * store's record for a day, asks the provider for a page on the worker, then merges that page on
 * the I/O executor. Each asynchronous step compares its captured sourceGeneration, sourceStamp and
 * prepared source with the current ones and stops once the source has moved on. Completion clears
 * the single adjacent request and may pump queued work.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgPresentation
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgTimelineLayout
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.StoredEpg
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

internal class EpgCoordinator(
  private val store: EpgStore,
  private val adapter: LiveAdapter,
  private val scope: EpgScope,
  private val worker: ExecutorService,
  private val ioWorker: ExecutorService,
  private val main: Executor,
  private val clock: Clock,
  private val historyEnabled: Boolean,
  private val pastSeconds: Long,
  private val changed: () -> Unit
) {
    /**
     * An unresolved adjacent request waits instead of finishing empty while any entry here is
     * uncancelled, has no comparison, and targets every channel or the request's channel.
     */
    private val active = linkedMapOf<String, Request>()

    private var catalogue = linkedMapOf<String, LiveChannel>()

    /**
     * At most one adjacent step is in flight, and adjacentCurrent checks callbacks against it.
     * finishAdjacent clears it unless it hands off to a history read.
     */
    @Volatile
    private var adjacentRequest: AdjacentRequest? = null

    /**
     * Incremented before a history page task is posted to the worker and decremented on the main
     * executor once that task returns.
     */
    private var adjacentProviderRequests = 0

    private var closed = false

    private var suspended = false

    private var initialized = false

    private var providerPaused = false

    private var playbackPriority = false

    private var focused: String? = null

    /**
     * While the clock is earlier than this value, resumeAdjacentRead finishes the waiting request
     * empty instead of rereading.
     */
    private var storageRetryAt = 0L

    @Volatile
    private var preparedSource: String? = null

    /**
     * Captured when a read starts and compared when it returns, so results from a replaced source
     * are dropped.
     */
    @Volatile
    private var sourceGeneration = 0L

    @Volatile
    private var sourcePreparing = false

    @Volatile
    private var sourceStamp: EpgSourceStamp? = null

    var historyStatus = EpgHistoryStatus.IDLE
        private set

    /**
     * Maps a channel to a day whose stored history was incomplete. A backward step with no
     * automatic history resumes from that day directly.
     */
    private val incompleteHistory = mutableMapOf<String, LocalDate>()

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

    // Also rejects the step when the adapter's time provenance is set and differs from the
    // prepared source.
    fun historyReadCurrent(request: AdjacentRequest, generation: Long, stamp: EpgSourceStamp?): Boolean {
      if (!adjacentCurrent(request) || providerPaused || sourcePreparing ||
        generation != this.sourceGeneration || stamp != this.sourceStamp) return false
      val provenance = adapter.epgTimeProvenance
      return provenance == null || provenance == preparedSource
    }

    fun historyReadFailed(request: AdjacentRequest) {
      if (!adjacentCurrent(request)) return
      request.running = false
      request.historyAllowed = false
      historyStatus = EpgHistoryStatus.ERROR
      changed()
      finishAdjacent(request, null)
    }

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
            mergeHistory(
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

  /**
   * Marks a read dropped because the source changed. The window handler treats it as an empty
   * finish, not as an error.
   */
  private class SourceChanged : Exception()

  companion object {
    /**
     * Aligns down to a 30-minute boundary with floorDiv, so times before the epoch also round
     * down. At 10:47 the aligned start is 10:30, and the window runs from 10:00 to 16:30.
     */
    fun windowAt(now: Instant): EpgWindow {
      val epochSecond = now.epochSecond
      val aligned = Math.floorDiv(epochSecond, 30L * 60L) * (30L * 60L)
      val start = Instant.ofEpochSecond(aligned)
      return EpgWindow(start.minusSeconds(30L * 60L), start.plusSeconds(6L * 60L * 60L))
    }
  }
}
