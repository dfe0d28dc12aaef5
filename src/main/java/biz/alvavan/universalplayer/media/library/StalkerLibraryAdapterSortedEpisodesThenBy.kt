/*
 * Applies the previous comparator and, only when it reports a tie, breaks the tie by comparing the
 * two LibraryEpisode ids.
 */
package biz.alvavan.universalplayer.media.library

class StalkerLibraryAdapterSortedEpisodesThenBy<T>(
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
            (a as LibraryEpisode).id,
            (b as LibraryEpisode).id
        )
    }
}
