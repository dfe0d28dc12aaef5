/*
 * Shows a poster image for a library or search item. It looks first in a process-wide bitmap cache
 * keyed by a digest of namespace and key, then in a disk cache on a worker thread, and finally
 * asks the controller or search gateway for bytes. bind or bindSearch set the identity, and
 * attaching to a window starts a load; detaching or rebinding retires the current ticket. Every
 * asynchronous step checks the captured generation and the ticket, so results that arrive after
 * invalidateMemory, a rebind or a detach are dropped. Failures are reported on the main thread,
 * where the load state may schedule a delayed retry.
 */
package biz.alvavan.universalplayer.media.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.widget.ImageView
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.media.search.SearchGateway
import biz.alvavan.universalplayer.media.search.SearchKind
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Poster view that loads artwork through a memory cache, a disk cache and the controller or search gateway,
 * retrying failed loads. Memory is capped by allocated bitmap bytes.
 */
internal class LibraryArtworkView : ImageView {
    private var controller: LibraryController? = null
    private var key: String? = null
    private var namespace: String? = null
    private val loadState = LibraryArtworkLoadState()
    private var retry: Runnable? = null
    private var searchGateway: SearchGateway? = null
    private var searchDocument: SearchDocument? = null

    constructor(context: Context) : super(context) {
        scaleType = ScaleType.FIT_CENTER
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = false
    }
    constructor(context: Context, controller: LibraryController, key: String) : this(context) { bind(controller, key) }

    /**
     * Rebinding to the same controller, key and namespace keeps the current image and only re-runs
     * load. Any other change retires the old ticket and clears the drawable first. A previous
     * search binding is dropped before that, so its gateway is never used for a plain library key.
     */
    fun bind(controller: LibraryController, key: String?) {
        if (searchDocument != null) {
            retire()
            searchGateway = null
            searchDocument = null
            this.key = null
        }
        if (this.controller === controller && this.key == key && namespace == controller.artworkNamespace) {
            if (isAttachedToWindow) load()
            return
        }
        retire()
        this.controller = controller
        this.key = key
        namespace = controller.artworkNamespace
        setImageDrawable(null)
        if (isAttachedToWindow) load()
    }

    /**
     * Live documents always go through the gateway, even when they carry an artwork key. Documents
     * without a key get one built from a digest of the document key, so they share both caches
     * without colliding with library keys. Live results use the gateway's namespace and all others
     * use the controller's.
     */
    fun bindSearch(controller: LibraryController, gateway: SearchGateway, document: SearchDocument) {
        val live = document.kind == SearchKind.LIVE
        // Library documents with their own artwork key load like ordinary library items.
        if (document.artworkKey != null && !live) {
            bind(controller, document.artworkKey)
            return
        }
        val artworkKey = document.artworkKey ?: "search-artwork:${LibraryArtworkDiskCache.digest(document.key)}"
        val requestNamespace = if (live) gateway.artworkNamespace else controller.artworkNamespace
        if (this.controller === controller && searchGateway === gateway && key == artworkKey && namespace == requestNamespace) {
            if (isAttachedToWindow) load()
            return
        }
        retire()
        this.controller = controller
        key = artworkKey
        namespace = requestNamespace
        searchGateway = gateway
        searchDocument = document
        setImageDrawable(null)
        if (isAttachedToWindow) load()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        load()
    }

    override fun onDetachedFromWindow() {
        retire()
        setImageDrawable(null)
        super.onDetachedFromWindow()
    }

    private fun load() {
        if (!isAttachedToWindow) return
        val currentController = controller ?: return
        val currentKey = key ?: return
        val currentNamespace = namespace ?: return
        // A null ticket means the load state will not start another attempt now, so nothing is
        // scheduled.
        val ticket = loadState.begin(SystemClock.elapsedRealtime()) ?: return
        // The generation captured here lets invalidateMemory abandon this load at any later step.
        val load = generation.get()
        if (loadState.attemptNumber > 1) record(LibraryArtworkEvent.RETRY)
        cancelRetry()
        // The NUL separator keeps namespace "a" with key "bc" distinct from namespace "ab" with
        // key "c".
        val memoryKey = LibraryArtworkDiskCache.digest("$currentNamespace\u0000$currentKey")
        val cached = synchronized(memory) { memory[memoryKey] }
        if (cached != null) {
            record(LibraryArtworkEvent.MEMORY_HIT)
            if (!retired(load, ticket) && loadState.succeeded(ticket)) setImageBitmap(cached)
            return
        }
        execute(ticket, { failed(this, ticket, load) }) {
            if (retired(load, ticket)) return@execute
            val disk = disk(context.applicationContext)
            // Read and decode errors both count as a miss; stored bytes that fail to decode are
            // removed so the next attempt does not hit them again.
            val storedBytes = runCatching { disk.read(currentNamespace, currentKey) }.getOrNull()
            val diskBitmap = storedBytes?.let(::decode)
            if (diskBitmap != null) {
                record(LibraryArtworkEvent.DISK_HIT)
                publish(this, ticket, load, memoryKey, diskBitmap)
                return@execute
            }
            record(LibraryArtworkEvent.CACHE_MISS)
            if (storedBytes != null) runCatching { disk.remove(currentNamespace, currentKey) }
            // The request is issued from the main thread after rechecking the ticket, and its
            // handle is attached to the ticket so retire can cancel it.
            main.post {
                if (retired(load, ticket) || !loadState.accepts(ticket)) return@post
                val sink: (ByteArray?) -> Unit = loaded@{ bytes ->
                    if (retired(load, ticket) || !loadState.accepts(ticket)) return@loaded
                    // A missing payload or one over 2 MiB fails without being decoded.
                    if (bytes == null || bytes.size > MAX_ARTWORK_BYTES) {
                        failed(this, ticket, load)
                        return@loaded
                    }
                    // Decoding runs on a worker, and the bitmap is published before the disk write
                    // so the image does not wait for storage.
                    execute(ticket, { failed(this, ticket, load) }) {
                        val bitmap = decode(bytes)
                        if (bitmap == null || retired(load, ticket)) {
                            if (!ticket.cancelled) failed(this, ticket, load)
                            return@execute
                        }
                        publish(this, ticket, load, memoryKey, bitmap)
                        // The write gets a cancellation check, and a failed write is recorded only
                        // while the load is still current.
                        if (!disk.write(currentNamespace, currentKey, bytes) { retired(load, ticket) } && !retired(load, ticket)) record(LibraryArtworkEvent.DISK_WRITE_FAILURE)
                    }
                }
                val request = if (searchDocument != null && searchGateway != null) {
                    searchGateway!!.artwork(searchDocument!!, sink)
                } else {
                    currentController.artwork(currentKey, sink)
                }
                ticket.attach(request)
            }
        }
    }

    private fun cancelRetry() {
        retry?.let(main::removeCallbacks)
        retry = null
    }
    /**
     * Cancels any pending retry and resets the load state; only a reset that actually dropped
     * something records a cancellation.
     */
    private fun retire() {
        cancelRetry()
        if (loadState.reset()) record(LibraryArtworkEvent.CANCELLED)
    }

    companion object {
        /**
         * The limit is measured in allocated bytes. A 480x720 ARGB_8888 bitmap takes 1,382,400
         * bytes, so about six full-size posters fit.
         */
        private const val MAX_MEMORY_BYTES = 8_388_608
        private const val MAX_ARTWORK_BYTES = 2_097_152
        private const val MAX_DECODED_WIDTH = 480
        private const val MAX_DECODED_HEIGHT = 720
        private val main = Handler(Looper.getMainLooper())
        private val generation = AtomicLong()
        private val metrics = LibraryArtworkMetricsRecorder()
        // Two low-priority daemon workers with a bounded queue; overflowing work is rejected.
        private val workers = ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(24 * 2),
            ThreadFactory { Thread(it, "library-poster").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } },
            ThreadPoolExecutor.AbortPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }
        /**
         * The cache is shared by every view and only touched inside synchronized(memory).
         */
        private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
        }
        private var diskCache: LibraryArtworkDiskCache? = null

        /**
         * The bitmap is cached and shown on the main thread, and only if the load is still
         * current, the view is attached and the load state accepts success for this ticket.
         */
        private fun publish(
            view: LibraryArtworkView,
            ticket: LibraryArtworkRequest,
            load: Long,
            memoryKey: String,
            bitmap: Bitmap,
        ) {
            main.post {
                if (retired(load, ticket) || !view.isAttachedToWindow || !view.loadState.succeeded(ticket)) return@post
                synchronized(memory) { memory.put(memoryKey, bitmap) }
                view.setImageBitmap(bitmap)
            }
        }

        /**
         * A failure is reported on the main thread. When the load state accepts it, the view may
         * get one delayed retry, replacing any retry already pending.
         */
        private fun failed(view: LibraryArtworkView, ticket: LibraryArtworkRequest, load: Long) {
            main.post {
                if (retired(load, ticket)) return@post
                val now = SystemClock.elapsedRealtime()
                if (view.loadState.failed(ticket, now)) {
                    record(LibraryArtworkEvent.FAILURE)
                    // A null delay means no further retries are allowed.
                    val retryInMillis = view.loadState.retryDelay(now) ?: return@post
                    if (!view.isAttachedToWindow) return@post
                    view.cancelRetry()
                    val delayedRetry = Runnable {
                        view.retry = null
                        // The retry runs only if no invalidation happened since the failed load
                        // began.
                        if (load == generation.get() && view.isAttachedToWindow) view.load()
                    }
                    main.postDelayed(delayedRetry, retryInMillis)
                    view.retry = delayedRetry
                }
            }
        }

        /**
         * A load counts as retired once the global generation has moved on or its ticket was
         * cancelled.
         */
        private fun retired(load: Long, ticket: LibraryArtworkRequest): Boolean =
            load != generation.get() || ticket.cancelled

        /**
         * Wraps the action so that cancellation and exceptions route to reject, and attaches a
         * cancel-and-remove hook to the ticket before submitting. With two threads and 48 queue
         * slots, a 51st pending task is rejected and reported through reject. A cancellation that
         * races the submission is caught by the final check.
         */
        private fun execute(ticket: LibraryArtworkRequest, reject: () -> Unit, action: () -> Unit) {
            if (ticket.cancelled) return
            val task = FutureTask<Unit> {
                if (ticket.cancelled) return@FutureTask
                runCatching(action).onFailure {
                    if (!ticket.cancelled) reject()
                }
            }
            ticket.attach { task.cancel(false); workers.remove(task) }
            if (ticket.cancelled) return
            try {
                workers.execute(task)
            } catch (_: RejectedExecutionException) {
                task.cancel(false)
                reject()
                return
            }
            if (ticket.cancelled) { task.cancel(false); workers.remove(task) }
        }

        private fun decode(bytes: ByteArray): Bitmap? {
            return try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // A failed bounds decode leaves the dimensions non-positive, so unreadable data
                // and sizes beyond 32768 on either side return null.
                if (bounds.outWidth !in 1..32768 || bounds.outHeight !in 1..32768) return null
                var sample = 1
                // For 2000x3000 the sample doubles to 2, 4 and then 8, which gives 250x375 and is
                // the first result within both 480 and 720.
                while (bounds.outWidth / sample > MAX_DECODED_WIDTH || bounds.outHeight / sample > MAX_DECODED_HEIGHT) {
                    sample *= 2
                }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // Turning off density scaling keeps the decoded size at the sampled
                    // dimensions.
                    inScaled = false
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                })
            } catch (_: Exception) {
                null
            }
        }

        /**
         * A single disk cache is created lazily under the companion's lock in the no-backup
         * directory.
         */
        private fun disk(context: Context): LibraryArtworkDiskCache = synchronized(this) {
            diskCache ?: LibraryArtworkDiskCache(File(context.noBackupFilesDir, "library-posters")).also { diskCache = it }
        }

        /**
         * Advancing the generation makes every in-flight load discard its result before the cache
         * is emptied.
         */
        internal fun invalidateMemory() {
            generation.incrementAndGet()
            synchronized(memory) { memory.evictAll() }
        }
        internal fun clearDisk(context: Context) {
            disk(context.applicationContext).clear()
        }
        internal fun diskBytes(context: Context): Long = disk(context.applicationContext).sizeBytes()
        private fun record(event: LibraryArtworkEvent) = Unit
    }
}
