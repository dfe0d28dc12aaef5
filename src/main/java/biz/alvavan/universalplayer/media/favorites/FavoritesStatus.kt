/*
 * Snapshot of favorites state, defaulting to idle and online with nothing pending, failed or
 * conflicting.
 */
package biz.alvavan.universalplayer.media.favorites

data class FavoritesStatus(
    val loading: Boolean = false,
    val syncing: Boolean = false,
    val pending: Int = 0,
    val offline: Boolean = false,
    val failed: Boolean = false,
    val conflicts: Int = 0,
    val diagnostic: FavoriteDiagnostic? = null
)
