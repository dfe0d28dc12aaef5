/*
 * Runs only the latest submitted search after a delay of 300 in the scheduler's units, passing at
 * most 80 characters.
 */
package biz.alvavan.universalplayer.ui

internal class LocalSearchDebouncer(
    private val scheduler: SearchScheduler,
    private val action: (String) -> Unit
) {
    private var generation = 0L
    private var pending: SearchTask? = null

    fun submit(query: String) {
        pending?.cancel()
        // Each submit bumps the generation, so a task that still runs after being replaced sees a
        // stale number and does nothing.
        val local = ++generation
        pending = scheduler.schedule(300L) {
            if (local != generation) return@schedule
            pending = null
            action(query.take(80))
        }
    }

    /**
     * Bumping the generation here also stops a task that has already started running.
     */
    fun cancel() {
        generation += 1
        pending?.cancel()
        pending = null
    }
}
