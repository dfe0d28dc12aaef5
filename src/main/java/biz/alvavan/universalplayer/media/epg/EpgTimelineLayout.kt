/*
 * Computes EPG timeline geometry from plain event lists, with no shared state: cells turns raw
 * events into non-overlapping bands per channel, focused and neighbour each pick one event by
 * time, and pixels maps a time band onto horizontal offsets. Every selection among events sharing
 * a start instant goes through the same priority comparator, so the functions agree on the winner.
 * Events whose end is not after their start never produce a result.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Duration
import java.time.Instant

/**
 * Pure EPG timeline geometry: programme cells, focus and neighbour lookup, and
 * the mapping of a time band onto horizontal pixels.
 */
object EpgTimelineLayout {

    /** One occupied time band of a programme on the timeline. */
    data class Cell(
        val event: EpgEvent,
        /** Band start: the event's own start. */
        val start: Instant,
        /** Band end: the event's end, cut at the next cell's start on the same channel. */
        val end: Instant,
    )

    /** Horizontal pixel geometry for one cell: left offset + width (px). */
    data class Pixels(val left: Int, val width: Int)

    /**
     * Build the deduplicated, clipped cell list the timeline renders.
     *
     * Steps, in this order:
     *  1. drop malformed events (end not after start);
     *  2. split the rest by [EpgEvent.channelId];
     *  3. per channel, order by start and keep exactly one event per start
     *     instant, the winner under [priority];
     *  4. cut each cell's end at the next cell's start so bands never overlap;
     *  5. sort all cells by start, then channel id.
     */
    fun cells(events: List<EpgEvent>, preferredId: String? = null): List<Cell> {
        // (1) malformed rows have no extent — they can only ever break geometry.
        val valid = events.filter { it.endInstant > it.startInstant }

        /**
         * Collects cells from every channel; their order here follows channel grouping and is
         * fixed only by the final sort.
         */
        val out = mutableListOf<Cell>()

        // (2) group per channel, keeping first-seen channel order.
        valid.groupBy { it.channelId }.forEach { (_, channelEvents) ->
            // (3) order by start; each start instant has exactly ONE winner.
            val ordered = channelEvents
                .sortedWith(compareBy<EpgEvent> { it.startInstant }.then(priority(preferredId)))
                .distinctBy { it.startInstant }

            // (4) clip to the next winner's start; the last cell keeps its own end.
            ordered.forEachIndexed { index, event ->
                val nextStart = ordered.getOrNull(index + 1)?.startInstant
                val bandEnd = nextStart ?: event.endInstant
                // The minOf keeps a gap when a programme ends early: 10:00–10:45 followed by 11:00
                // stays 10:00–10:45, while 10:00–11:30 followed by 11:00 becomes 10:00–11:00.
                out.add(Cell(event, event.startInstant, minOf(event.endInstant, bandEnd)))
            }
        }

        // (5) deterministic order across channels.
        return out.sortedWith(compareBy({ it.start }, { it.event.channelId }))
    }

    /**
     * The event to focus at [anchor].
     *
     * A non-null [eventId] selects that occurrence as long as it still contains
     * [anchor] (the latest-starting one if several match). Otherwise the latest
     * programme starting at or before [anchor] wins, ties broken by [priority];
     * it is returned only if it has not yet ended at [anchor].
     */
    fun focused(events: List<EpgEvent>, anchor: Instant, eventId: String?): EpgEvent? {
        // Matching by id lets an occurrence stay focused even when a higher-priority event shares
        // its start; once it no longer contains anchor, the time-based search below decides.
        if (eventId != null) {
            events
                .filter { it.eventId == eventId && it.startInstant <= anchor && anchor < it.endInstant }
                .maxByOrNull { it.startInstant }
                ?.let { return it }
        }

        // Null when every valid event starts after anchor.
        val latestStart = events
            .filter { it.endInstant > it.startInstant && it.startInstant <= anchor }
            .maxOfOrNull { it.startInstant }
            ?: return null

        val winner = events
            .filter { it.startInstant == latestStart && it.endInstant > it.startInstant }
            .minWithOrNull(priority())
        // The latest starter alone decides: with 8:00–12:00 and 9:00–9:30 and anchor 10:00, the
        // winner is the 9:00 event, which has ended, so the result is null.
        return winner?.takeIf { anchor < it.endInstant }
    }

    /**
     * The closest valid event starting strictly after (direction 1) or strictly
     * before (direction -1) [pivot], ties broken by [priority].
     */
    fun neighbour(events: List<EpgEvent>, pivot: Instant, direction: Int): EpgEvent? {
        // Any other direction throws IllegalArgumentException.
        require(direction == -1 || direction == 1)
        val candidates = events.filter {
            it.endInstant > it.startInstant &&
                if (direction > 0) it.startInstant > pivot else it.startInstant < pivot
        }
        // Target is the nearest start on the requested side, or null with no candidates, in which
        // case the filter below matches nothing and null is returned.
        val target = if (direction > 0) {
            candidates.minOfOrNull { it.startInstant }
        } else {
            candidates.maxOfOrNull { it.startInstant }
        }
        return candidates
            .filter { it.startInstant == target }
            .minWithOrNull(priority())
    }

    /**
     * Map a band onto pixels relative to [window]:
     * `x = (bandStart - windowStart) / windowSpan * width`, likewise for the end.
     * The band is first clamped to the window; a band with no visible extent,
     * a non-positive [width] or an empty window yields null.
     */
    fun pixels(
        start: Instant,
        end: Instant,
        window: EpgWindow,
        width: Int,
    ): Pixels? {
        val s = maxOf(start, window.start)
        val e = minOf(end, window.end)
        if (!e.isAfter(s) || width <= 0) return null

        // Spans are measured in whole milliseconds, so sub-millisecond differences are dropped.
        val windowMs = Duration.between(window.start, window.end).toMillis().toDouble()
        if (windowMs <= 0.0) return null

        // Example: window 10:00–12:00, width 1200, band 10:30–11:00 gives startX 300 and endX 600,
        // so Pixels(300, 300).
        val startX = ((Duration.between(window.start, s).toMillis() / windowMs) * width).toInt()
        val endX = ((Duration.between(window.start, e).toMillis() / windowMs) * width).toInt()
        // Truncating both ends to Int can leave a very short band with zero width, which then
        // yields null.
        return (endX - startX).takeIf { it > 0 }?.let { Pixels(left = startX, width = it) }
    }

    /**
     * minWith takes the first event under this order: the preferred id, then events with
     * markArchive set (true before false, null last), then those with an eventId, then earliest
     * end, then eventId, title, longer description and description text as final tie-breakers.
     */
    private fun priority(preferredId: String? = null): Comparator<EpgEvent> =
        compareByDescending<EpgEvent> { preferredId != null && it.eventId == preferredId }
            .thenByDescending { it.markArchive != null }
            .thenByDescending { it.markArchive == true }
            .thenByDescending { it.eventId != null }
            .thenBy { it.endInstant }
            .thenBy { it.eventId.orEmpty() }
            .thenBy { it.title }
            .thenByDescending { it.description.length }
            .thenBy { it.description }
}
