/*
 * Runs persistence actions on an executor and returns a future for each, blocking callers while
 * two actions are pending or running. Any failure calls the failed callback, whether the action
 * throws or the executor rejects it.
 */
package biz.alvavan.universalplayer.media.library

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

class LibraryPersistenceQueue(
    private val executor: Executor,
    private val failed: () -> Unit
) {
    // Limits how many submitted actions may be pending or running at once.
    private val slots = Semaphore(2)

    fun <T> submit(action: () -> T): CompletableFuture<T> {
        slots.acquire()
        val future = CompletableFuture<T>()
        try {
            executor.execute {
                try {
                    future.complete(action())
                } catch (exception: Exception) {
                    future.completeExceptionally(exception)
                    failed()
                } finally {
                    slots.release()
                }
            }
        } catch (exception: Exception) {
            // The task never ran, so its finally block cannot return the slot; it is released here
            // instead.
            slots.release()
            future.completeExceptionally(exception)
            failed()
        }
        return future
    }
}
