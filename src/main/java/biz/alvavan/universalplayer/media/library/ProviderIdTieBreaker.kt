/*
 * Wraps another comparator and, only when that comparator returns 0, orders Episode items by
 * providerId converted to Long.
 */
package biz.alvavan.universalplayer.media.library

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ProviderIdTieBreaker<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Compared as Long values, so id 9 precedes id 10.
        val pa = (a as XtreamLibraryAdapter.Episode).providerId.toLong()
        val pb = (b as XtreamLibraryAdapter.Episode).providerId.toLong()
        return compareValues(pa, pb)
    }
}
