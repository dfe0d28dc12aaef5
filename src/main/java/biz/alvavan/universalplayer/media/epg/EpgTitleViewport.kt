/*
 * Finds where a programme title may be drawn. insets clips the cell to the viewport, removes the
 * parts covered by occluding cells, and keeps the widest free strip. It then converts that strip
 * into padded distances from the cell edges, which textWidth and canDisplayTitle use to check the
 * title fits.
 */
package biz.alvavan.universalplayer.media.epg

/**
 * Resolves the horizontal insets of an EPG title inside its programme cell, given the visible
 * viewport and any cells that cover part of it.
 */
internal object EpgTitleViewport {
    internal data class Insets(val left: Int, val right: Int) {
        /**
         * Clamped at zero because each crop is capped only at cellWidth, so the two crops together
         * can exceed the cell.
         */
        fun textWidth(cellWidth: Int): Int = (cellWidth - left - right).coerceAtLeast(0)
    }

    internal data class CellBounds(val left: Int, val width: Int)

    /**
     * @return the insets measured from the cell edges, or null when no visible, uncovered strip
     * of the cell remains. The widest uncovered strip is chosen.
     */
    fun insets(
        cellLeft: Int,
        cellWidth: Int,
        viewportLeft: Int,
        viewportWidth: Int,
        startPadding: Int,
        endPadding: Int,
        occludingCells: List<CellBounds> = emptyList(),
    ): Insets? {
        if (cellWidth <= 0 || viewportWidth <= 0) return null
        /**
         * Long arithmetic keeps left plus width from overflowing Int near the edges of the range.
         */
        val start = maxOf(cellLeft.toLong(), viewportLeft.toLong())
        val end = minOf(cellLeft.toLong() + cellWidth, viewportLeft.toLong() + viewportWidth)
        if (start >= end) return null

        /**
         * The best strip starts empty, so any gap replaces it. Ties keep the earlier gap because
         * consider needs a strictly wider one.
         */
        var bestStart = start
        var bestEnd = start
        fun consider(candidateStart: Long, candidateEnd: Long) {
            if (candidateEnd - candidateStart > bestEnd - bestStart) {
                bestStart = candidateStart
                bestEnd = candidateEnd
            }
        }

        // Occluding cells are clipped to the visible part of the cell; the gaps between them are
        // the candidate strips.
        var cursor = start
        /**
         * Sorting by start and moving the cursor to the furthest end merges overlapping occluders.
         * For example, visible 0..100 with occluders 20..40 and 30..60 leaves gaps 0..20 and
         * 60..100, and the 40-wide gap wins.
         */
        occludingCells
            .asSequence()
            .filter { it.width > 0 }
            .map {
                maxOf(start, it.left.toLong()) to
                    minOf(end, it.left.toLong() + it.width)
            }
            .filter { (occludedStart, occludedEnd) -> occludedStart < occludedEnd }
            .sortedBy { (occludedStart) -> occludedStart }
            .forEach { (occludedStart, occludedEnd) ->
                if (occludedStart > cursor) consider(cursor, occludedStart)
                cursor = maxOf(cursor, occludedEnd)
            }
        if (cursor < end) consider(cursor, end)

        /**
         * Reached when occluders cover the whole visible part of the cell.
         */
        if (bestStart >= bestEnd) return null
        /**
         * Each crop is the distance from a cell edge to the strip plus that edge's non-negative
         * padding, capped at cellWidth. For example, cell 0..200, strip 60..100 and paddings of 8
         * give left 68 and right 108.
         */
        val leftCrop = (bestStart - cellLeft + startPadding.coerceAtLeast(0))
            .coerceAtMost(cellWidth.toLong()).toInt()
        val rightCrop = (cellLeft.toLong() + cellWidth - bestEnd + endPadding.coerceAtLeast(0))
            .coerceAtMost(cellWidth.toLong()).toInt()
        return Insets(leftCrop, rightCrop)
    }

    /** The title fits when the text area holds the shorter of title and ellipsis, and at least one pixel. */
    fun canDisplayTitle(
        insets: Insets?,
        cellWidth: Int,
        titleWidth: Float,
        ellipsisWidth: Float,
    ): Boolean = insets != null && insets.textWidth(cellWidth) >= minOf(titleWidth, ellipsisWidth)
        .coerceAtLeast(1f)
}
