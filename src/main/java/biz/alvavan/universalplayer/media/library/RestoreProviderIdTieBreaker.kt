/*
 * Delegates to the wrapped comparator first and consults providerId, as Long, only when that
 * comparator reports a tie.
 */
package biz.alvavan.universalplayer.media.library

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class RestoreProviderIdTieBreaker<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Long comparison gives numeric order, so id 9 sorts before id 10.
        val pa = (a as XtreamLibraryAdapter.Episode).providerId.toLong()
        val pb = (b as XtreamLibraryAdapter.Episode).providerId.toLong()
        return compareValues(pa, pb)
    }
}
