/*
 * The catalogue sync engine that LibraryController drives for the bound access, and that
 * LibraryCatalogueSync runs for other accesses. For each started kind it loads the provider's
 * categories and saves them, then syncs every category of those kinds, one step at a time on the
 * worker: a native import of the whole category when the adapter streams catalogues, otherwise the
 * provider's pages in order, resuming an unfinished checkpoint where the adapter can. The
 * prioritised category goes first, and browsing near the end of what a category has stored moves it
 * to the front. Every write goes through the persistence queue. Categories, item batches and
 * progress reach the callbacks from the worker; all state is guarded by one lock.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class LibraryCatalogueLoader(
    private val cache: LibraryRecordCache,
    private val worker: Executor,
    private val scheduler: LibrarySyncScheduler,
    private val clock: () -> Long,
    private val runtime: LibraryRuntimeDiagnostics,
    private val persistence: Executor,
    private val onCategories: (LibraryKind, List<LibraryCategory>) -> Unit,
    private val onItems: (LibraryCategory, List<LibraryItem>, Int) -> Unit,
    private val onProgress: (Boolean, LibrarySyncMetrics) -> Unit,
) {
    private val lock = Any()
    // Kinds whose category list is still to load, and categories still to sync, in list order.
    private val kinds = LinkedHashSet<LibraryKind>()
    private val pending = ArrayList<LibraryCategory>()
    private val failedKinds = LinkedHashSet<LibraryKind>()
    private val failed = LinkedHashSet<LibraryCategory>()
    private val started = HashSet<LibraryKind>()
    private val done = HashSet<LibraryCategory>()
    // Items stored per category id by this loader, counted from the start of the category.
    private val stored = HashMap<String, Int>()
    private var activeKind: LibraryKind? = null
    private var activeCategory: String? = null
    private var step: LiveCancellation? = null
    private var stepCategory: LibraryCategory? = null
    private var paused = false
    private var closed = false
    private var reportedRunning = false
    private var metrics = LibrarySyncMetrics()

    fun start(kinds: Set<LibraryKind>) {
        synchronized(lock) { kinds.filter(started::add).forEach(this.kinds::add) }
        pump()
    }

    // A paused loader stops its running step at once; the step's category is synced again later.
    fun pause(paused: Boolean) {
        synchronized(lock) {
            this.paused = paused
            if (paused) step?.cancel()
        }
        pump()
    }

    // An explicit choice also retries a failed category and stops a step running for another one.
    fun prioritize(kind: LibraryKind, categoryId: String?, explicit: Boolean = false) {
        synchronized(lock) {
            activeKind = kind; activeCategory = categoryId
            if (explicit && categoryId != null) {
                failed.firstOrNull { it.kind == kind && it.id == categoryId }?.let { failed -= it; pending.add(0, it) }
                stepCategory?.let { if (it.kind != kind || it.id != categoryId) step?.cancel() }
            }
        }
        pump()
    }

    // A position inside what is stored counts as a cache hit. Reaching the last page of what the
    // screen shows while the category is still syncing moves it to the front.
    fun browse(category: LibraryCategory, position: Int, totalItems: Int) {
        synchronized(lock) {
            val complete = category in done
            val hit = complete || position < (stored[category.id] ?: 0)
            val near = !complete && position + LibrarySafety.PAGE_SIZE >= totalItems &&
                (category in pending || stepCategory == category)
            if (near) { activeKind = category.kind; activeCategory = category.id }
            metrics = metrics.copy(
                requestedPage = position / LibrarySafety.PAGE_SIZE,
                cacheHits = metrics.cacheHits + if (hit) 1 else 0,
                cacheMisses = metrics.cacheMisses + if (hit) 0 else 1,
                prefetches = metrics.prefetches + if (near) 1 else 0,
            )
        }
        pump()
    }

    fun activeFailed(): Boolean = synchronized(lock) {
        activeKind in failedKinds || failed.any { it.kind == activeKind && it.id == activeCategory }
    }

    // True while the active category still has pages to come.
    fun canContinueEmpty(): Boolean = synchronized(lock) {
        val id = activeCategory ?: return false
        pending.any { it.kind == activeKind && it.id == id } || stepCategory?.let { it.kind == activeKind && it.id == id } == true
    }

    fun retryFailures() {
        synchronized(lock) {
            kinds += failedKinds; failedKinds.clear()
            pending += failed; failed.clear()
        }
        pump()
    }

    fun close() {
        synchronized(lock) {
            closed = true
            step?.cancel()
            kinds.clear(); pending.clear()
        }
    }

    // Starts the next step on the worker unless one is running, the loader is paused or closed.
    // With nothing left, the end of the run is reported once.
    private fun pump() {
        var finished: LibrarySyncMetrics? = null
        val (token, work) = synchronized(lock) {
            if (closed || step != null || paused) return
            val kind = kinds.firstOrNull { it == activeKind } ?: kinds.firstOrNull()
            val category = if (kind != null) null else next()
            if (kind == null && category == null) {
                if (reportedRunning) { reportedRunning = false; finished = snapshot() }
                null to null
            } else {
                val token = LiveCancellation()
                step = token; stepCategory = category; reportedRunning = true
                if (kind != null) kinds -= kind else pending -= category!!
                token to { if (kind != null) loadKind(kind, token) else syncCategory(category!!, token) }
            }
        }
        finished?.let { onProgress(false, it) }
        if (token == null || work == null) return
        try {
            worker.execute { run(token, work) }
        } catch (_: RejectedExecutionException) {
            synchronized(lock) { step = null; stepCategory = null; closed = true }
        }
    }

    private fun next(): LibraryCategory? =
        pending.firstOrNull { it.kind == activeKind && it.id == activeCategory }
            ?: pending.firstOrNull { it.kind == activeKind } ?: pending.firstOrNull()

    private fun run(token: LiveCancellation, work: () -> Unit) {
        runCatching(work)
        val metrics = synchronized(lock) {
            step = null; stepCategory = null
            if (closed) return
            snapshot()
        }
        onProgress(true, metrics)
        scheduler.schedule { pump() }
    }

    private fun snapshot() = metrics.copy(failedCategories = failed.size + failedKinds.size)

    private fun loadKind(kind: LibraryKind, token: LiveCancellation) {
        val source = cache.source
        val startedAt = clock()
        try {
            runtime.emit(LibraryRuntimeDiagnostics.Event.CATEGORIES_REQUEST, source, kind = kind)
            val run = cache.store.beginCategorySync(source, kind) ?: throw LibraryStorageFailure()
            val categories = cache.adapter.loadCategories(kind, token)
            val loadedAt = clock()
            runtime.emit(LibraryRuntimeDiagnostics.Event.CATEGORIES_RESPONSE, source, kind = kind, metrics = mapOf(
                "categories" to categories.size.toLong(), "duration_ms" to max(loadedAt - startedAt, 0L),
            ), stage = LibraryRuntimeDiagnostics.Stage.CATEGORIES_HTTP)
            token.throwIfCancelled()
            val records = cache.categoryRecords(categories)
            val queue = LibraryPersistenceQueue(persistence) { token.cancel() }
            if (!persist(queue) { cache.store.saveCategories(run, categories, records, clock()) }) throw LibraryStorageFailure()
            synchronized(lock) {
                if (closed) return
                metrics = metrics.copy(categoryRequests = metrics.categoryRequests + 1, categoryMillis = metrics.categoryMillis + max(clock() - startedAt, 0L))
                pending.removeAll { it.kind == kind }
                pending += categories.distinct().filter { it !in done && it !in failed }
            }
            onCategories(kind, categories)
        } catch (cancelled: CancellationException) {
            synchronized(lock) { if (!closed) kinds += kind }
        } catch (failure: Exception) {
            runtime.emit(LibraryRuntimeDiagnostics.Event.LOAD_FAILED, source, kind = kind, stage = LibraryRuntimeDiagnostics.Stage.CATEGORIES_HTTP)
            synchronized(lock) { failedKinds += kind; metrics = metrics.copy(categoryRequests = metrics.categoryRequests + 1) }
        }
    }

    // A write that fails stops the step, which then counts as failed rather than interrupted.
    private fun syncCategory(category: LibraryCategory, token: LiveCancellation) {
        val writeFailed = AtomicBoolean()
        val queue = LibraryPersistenceQueue(persistence) { writeFailed.set(true); token.cancel() }
        try {
            val request = cache.restoreCategory(category)
            val native = cache.adapter as? LibraryNativeCatalogueAdapter
            val complete = if (native != null) importCategory(native, request, queue, token) else syncPages(request, queue, token)
            synchronized(lock) { if (complete) done += category else if (!closed) pending.add(0, category) }
        } catch (cancelled: CancellationException) {
            if (writeFailed.get()) synchronized(lock) { failed += category }
            else synchronized(lock) { if (!closed) pending.add(0, category) }
        } catch (failure: Exception) {
            runtime.emit(LibraryRuntimeDiagnostics.Event.LOAD_FAILED, cache.source, category, stage = LibraryRuntimeDiagnostics.Stage.PAGE_HTTP)
            synchronized(lock) { failed += category }
        }
    }

    // The whole category in one request, written batch by batch as provider pages 0, 1, 2...
    private fun importCategory(native: LibraryNativeCatalogueAdapter, category: LibraryCategory, queue: LibraryPersistenceQueue, token: LiveCancellation): Boolean {
        val source = cache.source
        val state = cache.store.beginSync(source, category, false, clock())
        (cache.adapter as? LibraryRestorableAdapter)?.beginCatalogueSync(category)
        val writes = ArrayList<CompletableFuture<Boolean>>()
        var offset = 0
        runtime.emit(LibraryRuntimeDiagnostics.Event.PAGE_REQUEST, source, category, metrics = mapOf("page" to 0L))
        val result = native.importCategory(category, token) { batch ->
            val page = batch.batchIndex
            val records = cache.itemRecords(batch.items)
            runtime.emit(LibraryRuntimeDiagnostics.Event.NATIVE_BATCH, source, category, metrics = mapOf(
                "batch" to page.toLong(), "items" to batch.items.size.toLong(), "complete" to if (batch.complete) 1L else 0L,
                "http_headers_ms" to batch.timings.httpHeaderMillis, "body_read_ms" to batch.timings.bodyReadMillis,
                "json_ms" to batch.timings.jsonMillis, "model_ms" to batch.timings.modelMillis, "response_bytes" to batch.timings.responseBytes,
            ), stage = LibraryRuntimeDiagnostics.Stage.NATIVE_HTTP)
            writes += queue.submit {
                measured { cache.store.commitPage(state.token, page, batch.items, if (batch.complete) null else page + 1, records, null, batch.totalItems?.toLong(), clock()) }
            }
            published(category, batch.items, offset)
            offset += batch.items.size
        }
        if (!writes.all { persist { it.get() } }) throw LibraryStorageFailure()
        synchronized(lock) {
            metrics = metrics.copy(pageRequests = metrics.pageRequests + 1, pageMillis = metrics.pageMillis + result.httpMilliseconds, parseMillis = metrics.parseMillis + result.parseMilliseconds)
        }
        return true
    }

    // Provider pages in order from the checkpoint. Returns false when another category was
    // prioritised in between; the checkpoint keeps where this one stopped.
    private fun syncPages(category: LibraryCategory, queue: LibraryPersistenceQueue, token: LiveCancellation): Boolean {
        val source = cache.source
        val restorable = cache.adapter as? LibraryRestorableAdapter
        var state = cache.store.beginSync(source, category, true, clock())
        if (state.nextPage > 0) {
            val resumed = runCatching { restorable?.prepareLazyPage(category, state.nextPage, state.rowsSeen, state.providerTotal, state.opaque) }.isSuccess
            if (resumed) synchronized(lock) { metrics = metrics.copy(resumedCategories = metrics.resumedCategories + 1) }
            else state = cache.store.beginSync(source, category, false, clock())
        }
        if (state.nextPage == 0) restorable?.beginCatalogueSync(category)
        var page = state.nextPage
        var offset = state.rowsSeen.toInt()
        while (true) {
            token.throwIfCancelled()
            val requestedAt = clock()
            runtime.emit(LibraryRuntimeDiagnostics.Event.PAGE_REQUEST, source, category, metrics = mapOf("page" to page.toLong()))
            val loaded = cache.adapter.loadPage(category, page, token)
            val loadedAt = clock()
            runtime.emit(LibraryRuntimeDiagnostics.Event.PAGE_RESPONSE, source, category, metrics = mapOf(
                "page" to page.toLong(), "items" to loaded.items.size.toLong(), "raw_items" to loaded.providerItemCount.toLong(),
                "total" to (loaded.providerTotalItems ?: 0).toLong(), "duration_ms" to max(loadedAt - requestedAt, 0L),
            ), stage = LibraryRuntimeDiagnostics.Stage.PAGE_HTTP)
            val records = cache.itemRecords(loaded.items)
            val cursor = if (loaded.nextPage == null) null else restorable?.captureCursor(category)
            val related = loaded.relatedPages.map { it to cache.itemRecords(it.items) }
            val providerPage = loaded.providerPage ?: page
            val total = loaded.providerTotalItems?.toLong()
            val current = page
            if (!persist(queue) {
                    measured {
                        cache.store.commitPage(state.token, current, loaded.items, loaded.nextPage, records, cursor, total, clock(),
                            loaded.providerMaxPageItems, providerPage, loaded.providerItemCount)
                    }
                }) throw LibraryStorageFailure()
            related.forEach { (other, otherRecords) ->
                persist(queue) {
                    measured {
                        cache.store.mergePage(source, other.category, providerPage, other.items, loaded.nextPage, otherRecords, total,
                            loaded.providerMaxPageItems, other.items.size, clock())
                    }
                }
            }
            runtime.emit(LibraryRuntimeDiagnostics.Event.PAGE_DB_WRITE, source, category, metrics = mapOf(
                "page" to page.toLong(), "items" to loaded.items.size.toLong(),
            ), stage = LibraryRuntimeDiagnostics.Stage.PAGE_DB)
            synchronized(lock) {
                metrics = metrics.copy(pageRequests = metrics.pageRequests + 1, pageMillis = metrics.pageMillis + max(loadedAt - requestedAt, 0L))
            }
            published(category, loaded.items, offset)
            offset += loaded.items.size
            page = loaded.nextPage ?: return true
            if (synchronized(lock) { paused || closed || next()?.let { it.kind == activeKind && it.id == activeCategory } == true }) return false
        }
    }

    private fun published(category: LibraryCategory, items: List<LibraryItem>, offset: Int) {
        synchronized(lock) {
            if (closed) return
            stored[category.id] = offset + items.size
            metrics = metrics.copy(rows = metrics.rows + items.size)
        }
        onItems(category, items, offset)
    }

    private fun measured(write: () -> Boolean): Boolean {
        val startedAt = clock()
        runtime.emit(LibraryRuntimeDiagnostics.Event.PERSIST_START, cache.source)
        try {
            return write()
        } finally {
            val elapsed = max(clock() - startedAt, 0L)
            runtime.emit(LibraryRuntimeDiagnostics.Event.PERSIST_END, cache.source, metrics = mapOf("store_ms" to elapsed))
            synchronized(lock) { metrics = metrics.copy(writeMillis = metrics.writeMillis + elapsed) }
        }
    }

    // Waits for a queued write and hands back what it threw.
    private fun <T> persist(queue: LibraryPersistenceQueue, write: () -> T): T = persist { queue.submit(write).get() }

    private fun <T> persist(wait: () -> T): T = try {
        wait()
    } catch (failure: ExecutionException) {
        throw failure.cause ?: failure
    }
}
