/*
 * Builds a guide canvas of at most eight hours around the viewport and converts between scroll
 * pixels and instants on it. canvas backs the clamped anchor off two hours and snaps it to a
 * half-hour slot. retainCanvas keeps the current canvas until the visible span leaves it.
 * revealStart shifts the viewport just enough to show a focused event. Every anchor passes through
 * clampAnchor.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Duration
import java.time.Instant

/** Pure horizontal-guide viewport geometry; formats and stores no schedule data. */
object EpgGuideViewport {
    const val MAX_CANVAS_SECONDS = 8 * 60 * 60L
    private const val BUFFER_SECONDS = 2 * 60 * 60L
    private const val SLOT_SECONDS = 30 * 60L

    /**
     * Derives a bounded canvas that starts a fixed two-hour buffer before the current viewport.
     * The canvas origin is slot-aligned.
     * Complexity: O(1).
     */
    fun canvas(available: EpgWindow, visibleStart: Instant, viewportSeconds: Long): EpgWindow {
        val duration = Duration.between(available.start, available.end).seconds
        val bounded = duration.coerceAtMost(MAX_CANVAS_SECONDS)
        val maximumStart = available.end.minusSeconds(bounded)
        val anchor = clampAnchor(available, visibleStart, viewportSeconds).minusSeconds(BUFFER_SECONDS)
        // floorDiv aligns correctly before the epoch too; with a full day available, anchor 10:10
        // minus two hours is 08:10, aligned to 08:00, giving canvas 08:00 to 16:00.
        val alignedSeconds = Math.floorDiv(anchor.epochSecond, SLOT_SECONDS) * SLOT_SECONDS
        val aligned = Instant.ofEpochSecond(alignedSeconds)
        // The cap at maximumStart keeps the bounded length inside available.end, and the outer max
        // keeps it after available.start.
        val start = maxOf(available.start, minOf(aligned, maximumStart))
        return EpgWindow(start, start.plusSeconds(bounded))
    }

    /** Keeps a viewport anchor inside the known schedule. */
    fun clampAnchor(canvas: EpgWindow, anchor: Instant, viewportSeconds: Long): Instant {
        // The visible length is at least one second and at most the canvas length, so end minus
        // visible never falls before start.
        val visible = viewportSeconds.coerceAtLeast(1L).coerceAtMost(
            Duration.between(canvas.start, canvas.end).seconds,
        )
        return maxOf(canvas.start, minOf(anchor, canvas.end.minusSeconds(visible)))
    }

    /**
     * Computes the smallest viewport move that reveals an out-of-view row.
     * Pure arithmetic; Complexity: O(1).
     */
    fun revealStart(
        available: EpgWindow,
        currentStart: Instant,
        viewportSeconds: Long,
        focus: Instant,
        direction: Int = 0,
        focusEnd: Instant? = null,
    ): Instant {
        val visible = viewportSeconds.coerceAtLeast(1L).coerceAtMost(
            Duration.between(available.start, available.end).seconds,
        )
        val start = clampAnchor(available, currentStart, visible)
        val end = start.plusSeconds(visible)
        // Margin is five minutes for viewports of 6000 seconds or more, otherwise a twentieth; a
        // later focus lands margin plus one second before the new end.
        val margin = minOf(300L, visible / 20L)
        // With focusEnd given, any overlap with the current viewport keeps the start unchanged.
        val fitsCurrent = focusEnd != null && focus < end && focusEnd > start
        val target = when {
            fitsCurrent -> start
            focus < start -> focus.minusSeconds(margin)
            focus >= end -> focus.minusSeconds(visible - margin - 1L)
            else -> start
        }
        return clampAnchor(available, target, visible)
    }

    /** Preserves a canvas while visible, then recenters after a bounded scroll leaves it. */
    fun retainCanvas(
        current: EpgWindow,
        available: EpgWindow,
        visibleStart: Instant,
        viewportSeconds: Long,
    ): EpgWindow {
        val anchor = clampAnchor(available, visibleStart, viewportSeconds)
        val visibleEnd = minOf(
            available.end,
            anchor.plusSeconds(viewportSeconds.coerceAtLeast(1L)),
        )
        // A canvas reaching outside available is rebuilt even if the viewport lies within it.
        val retainable = current.start >= available.start && current.end <= available.end
        return if (retainable && anchor >= current.start && visibleEnd <= current.end) {
            current
        } else canvas(available, anchor, viewportSeconds)
    }

    /**
     * For example, 240 pixels at 120 per half hour is 3,600,000 ms past canvas start; scrollPixels
     * inverts this, truncating and clamping to zero.
     */
    fun visibleStart(canvas: EpgWindow, scrollPixels: Int, pixelsPerHalfHour: Int): Instant =
        canvas.start.plusMillis(
            (scrollPixels.toDouble() / pixelsPerHalfHour.coerceAtLeast(1) * 1_800_000.0).toLong(),
        )

    fun scrollPixels(canvas: EpgWindow, anchor: Instant, pixelsPerHalfHour: Int): Int {
        val seconds = Duration.between(canvas.start, anchor).toMillis().toDouble() / 1_800_000.0
        return (seconds * pixelsPerHalfHour).toInt().coerceAtLeast(0)
    }
}
