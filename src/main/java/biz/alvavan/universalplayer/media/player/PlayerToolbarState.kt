/*
 * Snapshot that the options toolbar renders after each update call.
 */
package biz.alvavan.universalplayer.media.player

data class PlayerToolbarState(
    val favorite: Boolean = false,
    val favoriteAvailable: Boolean = false,
    /** null hides the lock button. */
    val liveLocked: Boolean? = null,
)
