/*
 * Background catalogue sync of an access that is not on screen, as LibraryOtherAccessSync runs it:
 * the LibraryCatalogueLoader engine over the given kinds, writing in place, with no screen to
 * feed. finished is called exactly once: with cancelled false and the run's metrics when the loader
 * has nothing left to do, or with cancelled true when close comes first.
 */
package biz.alvavan.universalplayer.media.library

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class LibraryCatalogueSync(
    cache: LibraryRecordCache,
    worker: Executor,
    scheduler: LibrarySyncScheduler,
    clock: () -> Long = LibraryCatalogueSyncClock,
    private val finished: (Boolean, LibrarySyncMetrics) -> Unit,
) {
    private val ended = AtomicBoolean()
    private val loader = LibraryCatalogueLoader(
        cache, worker, scheduler, clock, LibraryRuntimeDiagnostics(), Executor { it.run() },
        { _, _ -> }, { _, _, _ -> },
    ) { running, metrics -> if (!running) end(false, metrics) }

    fun start(kinds: Set<LibraryKind>) = loader.start(kinds)

    fun close() {
        loader.close()
        end(true, LibrarySyncMetrics())
    }

    private fun end(cancelled: Boolean, metrics: LibrarySyncMetrics) {
        if (ended.compareAndSet(false, true)) finished(cancelled, metrics)
    }
}
