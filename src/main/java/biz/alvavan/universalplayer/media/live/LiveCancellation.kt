/*
 * Shared cancellation flag for one live operation: cancel() marks it cancelled once and runs every
 * registered action, workers poll throwIfCancelled(), and register returns a handle that removes
 * its action.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgTraceContext

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

class LiveCancellation {
    private val lock = Any()
    private val actions = LinkedHashSet<() -> Unit>()
    private var cancelled = false

    @Volatile
    internal var epgRequestTimeProvenance: String? = null

    internal var epgTrace: EpgTraceContext? = null

    fun cancel() {
        // Actions are copied and cleared under the lock but run outside it, so an action may take
        // the lock again; a second cancel finds nothing to run.
        val pending = synchronized(lock) {
            cancelled = true
            actions.toList().also { actions.clear() }
        }
        pending.forEach { runCatching { it() } }
    }

    fun throwIfCancelled() {
        val isCancelled = synchronized(lock) { cancelled }
        if (isCancelled || Thread.currentThread().isInterrupted) {
            throw CancellationException("LIVE operation cancelled")
        }
    }

    // Déjà annulé : l'action s'exécute aussitôt puis l'annulation est levée.
    fun register(action: () -> Unit): () -> Unit {
        val runNow = synchronized(lock) {
            if (cancelled) {
                true
            } else {
                actions += action
                false
            }
        }
        if (runNow) {
            runCatching { action() }
            throwIfCancelled()
        }
        return { synchronized(lock) { actions -= action } }
    }
}
