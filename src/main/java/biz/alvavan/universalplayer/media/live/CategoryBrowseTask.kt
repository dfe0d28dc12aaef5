/*
 * Cancellation handle with one method; as a fun interface, a lambda implements it.
 */
package biz.alvavan.universalplayer.media.live

fun interface CategoryBrowseTask {
    fun cancel()
}
