/*
 * Single-method handle whose cancel() is what SearchScheduler.schedule returns.
 */
package biz.alvavan.universalplayer.ui

fun interface SearchTask {
    fun cancel()
}
