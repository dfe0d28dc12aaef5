/*
 * Runs identify on the worker executor for the current grant after visibility or session changes.
 * A pending flag and a scheduled flag share one lock, so at most one drain is queued, and changes
 * that arrive during a drain are picked up by its loop.
 */
package biz.alvavan.universalplayer.analytics

import java.util.concurrent.Executor

// Coalesces session changes while in the foreground and identifies each grant owner once.
class DeviceIdentityObserver(
    private val worker: Executor,
    private val grant: () -> AnalyticsGrant?,
    private val identify: (AnalyticsGrant) -> Unit
) {
    private val lock = Any()
    private var foreground = false
    private var pending = false
    private var scheduled = false
    /**
     * Written only by drain and set before identify runs, so an owner whose identify throws is not
     * tried again.
     */
    private var attemptedOwner: String? = null

    fun foreground(active: Boolean) {
        synchronized(lock) {
            foreground = active
        }
        if (active) sessionChanged()
    }

    fun sessionChanged() {
        synchronized(lock) {
            if (!foreground) return
            pending = true
            if (scheduled) return
            scheduled = true
        }
        try {
            worker.execute(::drain)
        } catch (e: Exception) {
            // Clearing the flag after a rejected execute lets a later change schedule again.
            synchronized(lock) { scheduled = false }
        }
    }

    private fun drain() {
        while (takePending()) {
            try {
                val current = grant() ?: continue
                if (attemptedOwner == current.owner) continue
                attemptedOwner = current.owner
                identify(current)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Because scheduled is cleared under the same lock that sessionChanged uses, a concurrent
     * change either lands before this check or schedules a fresh drain.
     */
    private fun takePending(): Boolean = synchronized(lock) {
        if (foreground && pending) {
            pending = false
            true
        } else {
            scheduled = false
            false
        }
    }
}
