/*
 * As a fun interface, a lambda (delay, action) -> CategoryBrowseTask implements it.
 */
package biz.alvavan.universalplayer.media.live

/** Schedules delayed category browse work; the returned task can cancel it. */
fun interface CategoryBrowseScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): CategoryBrowseTask
}
