/*
 * Applies the previous comparator and, only when it reports a tie, breaks the tie by comparing the
 * two LibrarySeason ids.
 */
package biz.alvavan.universalplayer.media.library

class StalkerLibraryAdapterSortedSeasonsThenBy<T>(
    private val previous: Comparator<Any?>
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?
    ): Int {
        val primary = previous.compare(
            a,
            b
        )
        if (primary != 0) {
            return primary
        }
        return compareValues(
            (a as LibrarySeason).id,
            (b as LibrarySeason).id
        )
    }
}
