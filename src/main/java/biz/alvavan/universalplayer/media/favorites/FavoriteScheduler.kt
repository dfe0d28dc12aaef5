/*
 * Runs an action after a delay and returns a FavoriteTask handle that exposes cancel().
 */
package biz.alvavan.universalplayer.media.favorites

fun interface FavoriteScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): FavoriteTask
}
