/*
 * Classifies a guide time anchor as live edge or future relative to now, and steps an anchor back
 * toward the present. previousTowardPresent asks context whether to move, takes the half-hour step
 * from GuideNavigation.moveTime, then holds the result at or after now inside the window.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

internal object GuideLiveEdge {
    fun context(events: List<EpgEvent>, anchor: Instant, now: Instant): GuideTemporalContext {
        if (anchor > now) return GuideTemporalContext.FUTURE
        val current = EpgPresentation.current(events, anchor)
        return when {
            // Example: anchor 10:00, now 10:20, event 10:00–10:30 gives LIVE_EDGE; with no event
            // at anchor, it also falls to LIVE_EDGE.
            current != null && current.startInstant <= now && now < current.endInstant -> {
                GuideTemporalContext.LIVE_EDGE
            }

            current != null && current.startInstant > now -> GuideTemporalContext.FUTURE
            anchor > now -> GuideTemporalContext.FUTURE
            else -> GuideTemporalContext.LIVE_EDGE
        }
    }

    /**
     * Moves one step toward the present. When the anchor is at the live edge it stays
     * there, clamped to [bounds]. Otherwise it steps back one time slot, but not past NOW.
     * If NOW lies outside [bounds], the anchor is returned unchanged.
     */
    fun previousTowardPresent(
        events: List<EpgEvent>,
        anchor: Instant,
        now: Instant,
        bounds: EpgWindow,
    ): Instant {
        if (context(events, anchor, now) == GuideTemporalContext.LIVE_EDGE) {
            return anchor.bounded(bounds)
        }
        val moved = GuideNavigation.moveTime(events, anchor, -1, bounds)
        return if (now >= bounds.start && now < bounds.end) {
            // Example: anchor 10:30, now 10:20 steps to 10:00, then is raised to 10:20.
            moved.coerceAtLeast(now).bounded(bounds)
        } else {
            anchor
        }
    }

    /**
     * End is exclusive, so the clamp stops one millisecond before it.
     */
    private fun Instant.bounded(bounds: EpgWindow): Instant =
        maxOf(bounds.start, minOf(this, bounds.end.minusMillis(1)))
}
