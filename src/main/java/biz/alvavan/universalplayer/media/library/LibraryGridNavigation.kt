/*
 * Computes where D-PAD focus moves in a row-major media grid, with negative sentinels for the
 * category chips and header so they never collide with media indices. columns derives the row
 * width from the available width, and destination uses that width to split indices into rows.
 */
package biz.alvavan.universalplayer.media.library

/** Two-dimensional D-PAD policy for catalogue grid rows. */
object LibraryGridNavigation {

    /** Focuses the category chips. */
    const val CATEGORIES: Int = -1

    /** Focuses the header. */
    const val HEADER: Int = -2

    /** Column count for the given width at 124dp per column, kept between 2 and 7. */
    fun columns(availableWidthDp: Int): Int =
        (availableWidthDp / 124).coerceIn(2, 7)

    enum class Direction { LEFT, RIGHT, UP, DOWN }

    /**
     * Returns a media index, [CATEGORIES], [HEADER], or the current index. Right never
     * crosses to the next row and Down stays put on the last row. Left from the first
     * column goes to [CATEGORIES], Up from the first row goes to [HEADER]; an empty grid
     * always yields [CATEGORIES].
     */
    fun destination(
        selected: Int,
        count: Int,
        columns: Int,
        direction: Direction,
    ): Int {
        if (count <= 0) return CATEGORIES
        // A stale selection past the end, for example 9 with count 5, acts as the last item, 4.
        val safeSelected = selected.coerceIn(0, count - 1)
        val safeColumns = columns.coerceAtLeast(1)
        return when (direction) {
            Direction.LEFT -> {
                if (safeSelected % safeColumns == 0) CATEGORIES else safeSelected - 1
            }
            // This also stops at the end of a partial last row: with count 5 and 3 columns, index
            // 4 stays 4.
            Direction.RIGHT -> if (safeSelected % safeColumns == safeColumns - 1 || safeSelected == count - 1) {
                safeSelected
            } else {
                safeSelected + 1
            }
            Direction.UP -> if (safeSelected < safeColumns) HEADER else safeSelected - safeColumns
            // With count 5 and 3 columns, Down from 1 gives 4, but from 2 stays 2 because 5 is not
            // below count.
            Direction.DOWN -> (safeSelected + safeColumns).takeIf { it < count } ?: safeSelected
        }
    }
}
