/*
 * Emits a channel's event start/end intervals for one provider date, only when diagnostics are
 * enabled and targeting that scope, channel and date; historyEvents maps events to intervals for
 * historyIntervals, which chunks and emits them.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import java.time.LocalDate

inline fun EpgDiagnostics.historyEvents(
    scope: EpgScope,
    channel: String,
    date: LocalDate,
    stage: String,
    events: List<EpgEvent>,
    fields: Map<String, Any?> = emptyMap(),
) {
    if (enabled && isHistoryTarget(scope, channel, date)) {
        historyIntervals(
            scope,
            channel,
            date,
            stage,
            events.map { it.startInstant to it.endInstant },
            fields,
        )
    }
}

fun EpgDiagnostics.historyIntervals(
    scope: EpgScope,
    channel: String,
    date: LocalDate,
    stage: String,
    intervals: List<Pair<Instant, Instant>>,
    fields: Map<String, Any?> = emptyMap(),
) {
    if (!(enabled && isHistoryTarget(scope, channel, date))) return
    // At most 64 intervals are sent, eight per emit: 70 intervals give eight chunks with
    // events_count 70 and intervals_limited true, and an empty list still emits one empty chunk.
    val capped = intervals.take(64).chunked(8).ifEmpty { listOf(emptyList()) }
    capped.forEachIndexed { index, chunk ->
        emit(
            scope,
            stage,
            channel,
            fields = fields + mapOf(
                "provider_date" to date.toString(),
                "events_count" to intervals.size,
                "interval_chunk" to index,
                "intervals_limited" to (intervals.size > 64),
                "intervals" to chunk.map { (start, end) -> listOf(start, end) },
            ),
        )
    }
}
