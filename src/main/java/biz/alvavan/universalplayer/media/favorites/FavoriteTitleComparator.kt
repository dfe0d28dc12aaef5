/*
 * Orders favorites by display title, ignoring case by lowercasing both titles before comparing.
 */
package biz.alvavan.universalplayer.media.favorites

class FavoriteTitleComparator : Comparator<FavoriteItem> {
    override fun compare(first: FavoriteItem, second: FavoriteItem): Int =
        compareValues(first.displayTitle.lowercase(), second.displayTitle.lowercase())
}
