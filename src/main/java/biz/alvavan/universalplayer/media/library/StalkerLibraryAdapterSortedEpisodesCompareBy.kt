/*
 * Orders LibraryEpisode values by episode number and sends a missing number to the end by treating
 * it as Int.MAX_VALUE.
 */
package biz.alvavan.universalplayer.media.library

class StalkerLibraryAdapterSortedEpisodesCompareBy<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?
    ): Int = compareValues(
        (a as LibraryEpisode).episodeNumber ?: Int.MAX_VALUE,
        (b as LibraryEpisode).episodeNumber ?: Int.MAX_VALUE
    )
}
