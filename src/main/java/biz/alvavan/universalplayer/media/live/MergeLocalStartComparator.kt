/*
 * Orders EpgEvent items by startInstant ascending; the unchecked cast makes any other T throw
 * ClassCastException, and equal starts return 0.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class MergeLocalStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EpgEvent).startInstant, (b as EpgEvent).startInstant)
}
