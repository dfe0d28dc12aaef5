/*
 * Runs an action after a delay and returns a cancellable SupportTask.
 */
package biz.alvavan.universalplayer.account

internal fun interface SupportScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): SupportTask
}
