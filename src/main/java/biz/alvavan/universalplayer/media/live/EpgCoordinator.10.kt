package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.historyEvents
import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class EpgCoordinator internal constructor(
    private val adapter: LiveAdapter,
    private val diagnostics: EpgDiagnostics,
    private val scope: EpgScope,
) {
    /**
     * Channel id paired with an instant; tracePresentation emits history events only when this
     * channel matches, using the instant to pick the history date.
     */
    private var guideTime: Pair<String, Instant>? = null

    /**
     * Volatile so a change made on one thread is seen by readers on others; each Request copies
     * the value it saw.
     */
    @Volatile
    private var sourceGeneration: Long = 0L

    private lateinit var window: EpgWindow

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

    companion object {
        // Half-hour aligned window: one slot before now, six hours after.
        fun windowAt(now: Instant): EpgWindow {
            // Floors to the half-hour slot holding now (floorDiv also rounds pre-epoch times
            // down), e.g. epoch second 5000 gives slot 3600 and a window of 1800 to 25200.
            val slot = Instant.ofEpochSecond(Math.floorDiv(now.epochSecond, 1800L) * 1800L)
            return EpgWindow(slot.minusSeconds(1800L), slot.plusSeconds(21600L))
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
