/*
 * Delays an action by the given milliseconds and returns a cancellable SearchTask.
 */
package biz.alvavan.universalplayer.ui

fun interface SearchScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): SearchTask
}
