/*
 * Pairs a favorite item with its favorite flag and revision string.
 */
package biz.alvavan.universalplayer.media.favorites

data class FavoriteRow(val item: FavoriteItem, val favorite: Boolean, val revision: String)
