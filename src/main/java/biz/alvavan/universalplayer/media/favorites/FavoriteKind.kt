/*
 * Lists the favorite kinds, each with the wire string used by FavoriteItem.key.
 */
package biz.alvavan.universalplayer.media.favorites

enum class FavoriteKind(val wire: String) { LIVE("live"), MOVIE("movie"), SERIES("series") }
