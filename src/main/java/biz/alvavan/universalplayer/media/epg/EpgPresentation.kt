/*
 * Turns guide events into display values: row sizes in dp, stable list keys, current and next
 * lookups, clock labels, half-hour timeline ticks, and each event's fractional position along a
 * time window. Every function is stateless, and time formatting uses the system zone unless one is
 * passed.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal object EpgPresentation {

    fun guideRowHeightDp(compact: Boolean): Int =
        if (compact) 54 else 30

    fun guideRowGapDp(compact: Boolean): Int =
        if (compact) 4 else 2

    /**
     * Compact rows use a fixed extent of 58, which is the height of 54 plus the gap of 4.
     * Otherwise the extent is one twelfth of the body height, clamped to 24..38, so a 360 dp body
     * gives 30.
     */
    fun guideRowExtentDp(compact: Boolean, bodyHeightDp: Int): Int =
        if (compact) {
            58
        } else {
            (bodyHeightDp / 12).coerceIn(24, 38)
        }

    /**
     * The key joins the channel, the start and end epoch seconds, and the eventId. The title is
     * appended only when eventId is null, so events without an id but with the same times still
     * get different keys.
     */
    fun eventKey(event: EpgEvent): String =
        "event:${event.channelId}:${event.startInstant.epochSecond}:${event.endInstant.epochSecond}:${event.eventId.orEmpty()}" +
            if (event.eventId == null) ":${event.title}" else ""

    /**
     * Returns the first event, in list order, whose half-open range [start, end) contains now. An
     * event that ends exactly at now is not current.
     */
    fun current(events: List<EpgEvent>, now: Instant): EpgEvent? =
        events.firstOrNull { now >= it.startInstant && now < it.endInstant }

    fun focused(events: List<EpgEvent>, anchor: Instant, eventId: String?): EpgEvent? =
        EpgTimelineLayout.focused(events, anchor, eventId)

    /**
     * Scans the whole list, so the input need not be sorted, and returns the earliest start that
     * is strictly after now.
     */
    fun next(events: List<EpgEvent>, now: Instant): EpgEvent? =
        events
            .filter { it.startInstant > now }
            .minByOrNull { it.startInstant }

    fun time(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(instant)

    fun timelineLabel(
        instant: Instant,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val instantDate = instant.atZone(zone).toLocalDate()
        val nowDate = now.atZone(zone).toLocalDate()
        // A date prefix is shown only when the instant falls on a different local day from now in
        // the given zone.
        val pattern = if (instantDate == nowDate) "HH:mm" else "dd/MM HH:mm"
        return DateTimeFormatter.ofPattern(pattern).withZone(zone).format(instant)
    }

    fun timelineTicks(window: EpgWindow, zone: ZoneId = ZoneId.systemDefault()): List<Instant> {
        // Floors the window start to a half hour in the zone, so 10:47:12 becomes 10:30. Because
        // 10:30 precedes the start, the first tick moves up to 11:00, while a start of exactly
        // 10:30:00 stays as it is. Ticks then repeat every 30 minutes, and the window end itself
        // is excluded.
        var tick = window.start.atZone(zone)
            .withMinute((window.start.atZone(zone).minute / 30) * 30)
            .withSecond(0)
            .withNano(0)
        if (tick.toInstant() < window.start) {
            tick = tick.plusMinutes(30)
        }
        return buildList {
            while (tick.toInstant() < window.end) {
                add(tick.toInstant())
                tick = tick.plusMinutes(30)
            }
        }
    }

    fun placements(
        events: List<EpgEvent>,
        window: EpgWindow,
        viewport: EpgWindow = window,
    ): List<EpgPlacement> {
        // A zero or negative window returns an empty list, which avoids dividing by zero below.
        val windowSeconds = Duration.between(window.start, window.end).seconds.toFloat()
        if (windowSeconds <= 0f) return emptyList()

        // Keeps only events with a positive length that overlap both the window and the viewport.
        // It sorts them by start and caps them at MAX_TIMELINE_ITEMS before mapping.
        return events
            .asSequence()
            .filter { event ->
                event.endInstant > event.startInstant &&
                    event.endInstant > window.start &&
                    event.startInstant < window.end &&
                    event.endInstant > viewport.start &&
                    event.startInstant < viewport.end
            }
            .sortedBy { it.startInstant }
            .take(MAX_TIMELINE_ITEMS)
            .map { event ->
                val start = maxOf(event.startInstant, window.start)
                // Times are clipped to the window. With a window of 10:00–12:00 (7200 s), an event
                // from 9:30 to 10:30 gives startFraction 0 and spanFraction 0.25.
                val end = minOf(event.endInstant, window.end)
                EpgPlacement(
                    event = event,
                    leftFraction = Duration.between(window.start, start).seconds / windowSeconds,
                    widthFraction = Duration.between(start, end).seconds / windowSeconds,
                )
            }
            .toList()
    }

    private const val MAX_TIMELINE_ITEMS = 32
}
