/*
 * Handle returned when an action is scheduled, offering only cancellation.
 */
package biz.alvavan.universalplayer.media.search

fun interface SearchV2Task {
    fun cancel()
}
