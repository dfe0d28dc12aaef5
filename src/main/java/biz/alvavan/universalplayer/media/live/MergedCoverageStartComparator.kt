/*
 * Orders EpgWindow items by start ascending; the unchecked cast makes any other T throw
 * ClassCastException.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgWindow

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class MergedCoverageStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EpgWindow).start, (b as EpgWindow).start)
}
