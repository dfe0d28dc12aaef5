/*
 * Handle returned by FavoriteScheduler.schedule, exposing only cancel().
 */
package biz.alvavan.universalplayer.media.favorites

fun interface FavoriteTask {
    fun cancel()
}
