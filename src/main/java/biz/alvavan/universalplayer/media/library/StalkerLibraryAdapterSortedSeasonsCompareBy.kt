/*
 * Orders LibrarySeason values by season number and sends a missing number to the end by treating
 * it as Int.MAX_VALUE.
 */
package biz.alvavan.universalplayer.media.library

class StalkerLibraryAdapterSortedSeasonsCompareBy<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?
    ): Int = compareValues(
        (a as LibrarySeason).number ?: Int.MAX_VALUE,
        (b as LibrarySeason).number ?: Int.MAX_VALUE
    )
}
