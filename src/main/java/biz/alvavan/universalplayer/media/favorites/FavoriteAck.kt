/*
 * Carries the outcome of a favorite write: applied, conflicted, resulting row.
 */
package biz.alvavan.universalplayer.media.favorites

internal data class FavoriteAck(
    val applied: Boolean,
    val conflict: Boolean,
    val row: FavoriteRow,
)
