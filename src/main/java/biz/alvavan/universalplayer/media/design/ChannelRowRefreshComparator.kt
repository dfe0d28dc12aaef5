/*
 * Orders elements by the Instant in their second component, earliest first. Every element must be
 * a Triple whose second value is an Instant, or compare throws ClassCastException.
 */
package biz.alvavan.universalplayer.media.design

import java.time.Instant
import kotlin.Triple
import kotlin.comparisons.compareValues

class ChannelRowRefreshComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Triple<*, *, *>).second as Instant, (b as Triple<*, *, *>).second as Instant)
}
