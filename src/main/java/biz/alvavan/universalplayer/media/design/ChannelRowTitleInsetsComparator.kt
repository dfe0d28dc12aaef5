/*
 * Orders elements by their z value, lowest first. Every element must be a Button, or compare
 * throws ClassCastException.
 */
package biz.alvavan.universalplayer.media.design

import android.widget.Button
import kotlin.comparisons.compareValues

class ChannelRowTitleInsetsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Button).z, (b as Button).z)
}
