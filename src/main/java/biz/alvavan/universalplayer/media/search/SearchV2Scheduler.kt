/*
 * Schedules an action after a delay and returns a handle for cancelling it.
 */
package biz.alvavan.universalplayer.media.search

fun interface SearchV2Scheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): SearchV2Task
}
