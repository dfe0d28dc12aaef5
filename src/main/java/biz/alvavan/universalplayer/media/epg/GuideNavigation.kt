/*
 * Stateless navigation rules for the timeline guide. Channel moves return an updated
 * GuideFocusState, time moves shift an anchor by fixed half-hour steps inside an EpgWindow, and
 * event moves ask EpgTimelineLayout for a neighbour; callers pass the current lists and focus each
 * time.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import java.time.ZoneId

/** Navigation semantics for the timeline EPG guide. */
internal object GuideNavigation {
    /** Length of one time step, in seconds. */
    const val EMPTY_STEP_SECONDS = 30L * 60L

    /** Returns the start of the local civil 30-minute slot containing [anchor]. */
    fun civilAnchor(anchor: Instant, zone: ZoneId = ZoneId.systemDefault()): Instant {
        val local = anchor.atZone(zone)
        // Example: 10:47 gives minute 30, so the slot starts at 10:30:00.
        val slotMinute = (local.minute / 30) * 30
        return local.withMinute(slotMinute)
            .withSecond(0)
            .withNano(0)
            .toInstant()
    }

    fun channelIndex(channelIds: List<String>, focus: GuideFocusState): Int {
        // The recorded index is trusted only while it still points at the focused channel;
        // otherwise the id is searched, giving -1 if absent.
        val recorded = focus.channelIndex.takeIf { channelIds.getOrNull(it) == focus.channelId }
        return recorded ?: channelIds.indexOf(focus.channelId)
    }

    fun moveChannel(
        channelIds: List<String>,
        focus: GuideFocusState,
        direction: Int,
    ): GuideFocusState {
        require(direction == -1 || direction == 1)
        if (channelIds.isEmpty()) return focus.copy(channelIndex = -1)

        val current = channelIndex(channelIds, focus)
        // If the focused channel is gone, the old index is clamped instead, without moving: index
        // 7 among five channels becomes 4, -1 becomes 0.
        val next = if (current < 0) {
            focus.channelIndex.coerceIn(0, channelIds.lastIndex)
        } else {
            (current + direction).coerceIn(0, channelIds.lastIndex)
        }
        val channelId = channelIds[next]
        // The event stays focused only when clamping at an end kept the same channel.
        return focus.copy(
            channelId = channelId,
            eventId = focus.eventId.takeIf { channelId == focus.channelId },
            channelIndex = next,
        )
    }

    fun adjacentEvent(
        events: List<EpgEvent>,
        anchor: Instant,
        direction: Int,
        eventId: String? = null,
    ): EpgEvent? {
        require(direction == -1 || direction == 1)
        val focused = EpgPresentation.focused(events, anchor, eventId)
        // Searches from the focused event's start, or from the anchor when no event is focused.
        return EpgTimelineLayout.neighbour(
            events,
            focused?.startInstant ?: anchor,
            direction,
        )
    }

    fun moveTime(
        events: List<EpgEvent>,
        anchor: Instant,
        direction: Int,
        bounds: EpgWindow,
    ): Instant {
        require(direction == -1 || direction == 1)
        // Example: window ending 12:00, anchor 11:40 moves to 12:10, which is outside, so 11:40 is
        // returned.
        val deterministicTarget = anchor.plusSeconds(direction * EMPTY_STEP_SECONDS)
        val withinBounds = deterministicTarget.takeIf { instant ->
            instant >= bounds.start && instant < bounds.end
        }
        return when {
            withinBounds != null -> withinBounds
            else -> anchor
        }
    }

}
