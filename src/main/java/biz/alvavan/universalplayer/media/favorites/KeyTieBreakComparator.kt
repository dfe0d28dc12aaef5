/*
 * Uses the wrapped comparator first and compares item keys only on a tie, e.g. when two titles are
 * equal.
 */
package biz.alvavan.universalplayer.media.favorites

class KeyTieBreakComparator(private val comparator: Comparator<FavoriteItem>) : Comparator<FavoriteItem> {
    override fun compare(first: FavoriteItem, second: FavoriteItem): Int {
        val result = comparator.compare(first, second)
        return if (result != 0) result else compareValues(first.key, second.key)
    }
}
