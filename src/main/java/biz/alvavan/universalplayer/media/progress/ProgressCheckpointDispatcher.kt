/*
 * Journal writes run on the local executor, so the caller does not block on them. The durable
 * callback is handed to the delivery executor only after the write returns without throwing.
 */
package biz.alvavan.universalplayer.media.progress

import java.util.concurrent.Executor

/** Records a checkpoint in the journal on the local executor, then runs the callback on the delivery executor. */
class ProgressCheckpointDispatcher(
    private val journal: ProgressCheckpointJournal,
    private val local: Executor,
    private val delivery: Executor,
) {
    fun record(scope: ProgressScope, run: String, sample: ProgressSample, durable: () -> Unit) {
        local.execute {
            try {
                journal.record(scope, run, sample)
            } catch (e: Exception) {
                return@execute
            }
            delivery.execute { durable() }
        }
    }
}
