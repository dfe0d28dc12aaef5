/*
 * Holds one page of favorite rows, with its namespace, revision and a nullable next cursor.
 */
package biz.alvavan.universalplayer.media.favorites

data class FavoritePage(
    val namespace: String,
    val revision: String,
    val items: List<FavoriteRow>,
    val nextCursor: String?,
)
