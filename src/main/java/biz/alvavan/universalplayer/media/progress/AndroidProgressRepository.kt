/*
 * Keeps playback progress for one qualifying session scope, running engine work on a single
 * scheduled worker thread and posting results back to the main looper. bindAuthorization decides
 * whether the session and media qualify, creates a Binding and, on the worker, builds its engine
 * and replays the checkpoint journal into it. Every later request captures the current Binding and
 * checks it again before and after its work, so results for a replaced scope are dropped. A flush
 * timer runs only while foreground and online, backing off while uploads stay pending. Checkpoints
 * go to a dispatcher with its own thread and a callback that replays the journal.
 */
package biz.alvavan.universalplayer.media.progress

import android.os.Handler
import android.os.Looper
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.session.SessionController
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class AndroidProgressRepository(directory: File) {
    private val store = FileProgressStore(directory)
    private val main = Handler(Looper.getMainLooper())
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val journal = ProgressCheckpointJournal(File(directory, "checkpoints"))
    private val checkpointWorker = Executors.newSingleThreadExecutor { task -> Thread(task, "progress-checkpoint") }
    private val checkpoints = ProgressCheckpointDispatcher(journal, checkpointWorker, worker)
    @Volatile private var binding: Binding? = null
    @Volatile private var foreground = false
    /**
     * Reassigned by each schedule call; cancel(false) lets a flush that is already running finish.
     */
    private var timer: ScheduledFuture<*>? = null
    @Volatile private var online = true

    val supported: Boolean get() = binding != null

    fun bindAuthorization(session: SessionController, media: MediaConfigSummary?) {
        // The scope is non-null only when logged in, the media is the Xtream "mtb_ultimate"
        // service and available, and its access is both selected and listed as available;
        // otherwise binding becomes null and supported turns false.
        val scope = session.playerStatePrincipal()
            ?.takeIf {
                val state = session.state
                state.loggedIn &&
                    media?.serviceKey == "mtb_ultimate" && media.protocol == MediaProtocol.XTREAM &&
                    media.mediaAvailable && state.selectedAccess?.accessId == media.accessId &&
                    state.accesses.any { it.accessId == media.accessId && it.availability == "available" }
            }?.let { ProgressScope(it, requireNotNull(media).accessId) }
        // The same scope keeps the existing engine, timer and backoff count.
        if (binding?.scope == scope) return
        val next = scope?.let(::Binding)
        binding = next
        worker.execute {
            timer?.cancel(false)
            timer = null
            // A later bind may have replaced this one before the task ran, and then it is skipped.
            // If engine creation throws, engine stays null and timed flushes do nothing.
            if (next != null && binding == next) {
                next.engine = runCatching {
                    ProgressEngine(next.scope, store, HttpProgressRemote(session, next.scope.principal)).also { engine ->
                        engine.online = online
                        journal.replay(next.scope, engine)
                    }
                }.getOrNull()
                schedule(next, 0)
            }
        }
    }

    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        worker.execute {
            timer?.cancel(false)
            timer = null
            // Going to the background only cancels the timer; returning to the foreground flushes
            // at once.
            if (value) binding?.let { schedule(it, 0) }
        }
    }

    fun setOnline(value: Boolean) {
        if (online == value) return
        online = value
        worker.execute {
            val current = binding ?: return@execute
            current.engine?.online = value
            timer?.cancel(false)
            timer = null
            if (value) {
                // Coming back online resets the backoff and flushes immediately.
                current.attempts = 0
                schedule(current, 0)
            }
        }
    }

    fun inspect(item: ProgressItem, ready: (ProgressSnapshot?) -> Unit) {
        // With no binding, ready runs at once on the caller's thread.
        val current = binding ?: return ready(null)
        worker.execute {
            val snapshot = if (binding == current) runCatching {
                current.engine?.let { journal.replay(current.scope, it); it.inspect(item) }
            }.getOrNull() else null
            // If the binding changed meanwhile, ready is never called.
            main.post { if (binding == current) ready(snapshot) }
        }
    }

    fun begin(item: ProgressItem, replay: Boolean, ready: (PreparedProgress) -> Unit) {
        // An empty run id means nothing is tracked; checkpoint ignores such runs.
        val current = binding ?: return ready(PreparedProgress("", 0, false))
        worker.execute {
            if (binding != current) return@execute
            val prepared = runCatching {
                current.engine?.let { journal.replay(current.scope, it); it.begin(item, replay) }
            }.getOrNull() ?: PreparedProgress("", 0, false)
            main.post { if (binding == current) ready(prepared) }
        }
    }

    fun checkpoint(run: String, sample: ProgressSample, immediate: Boolean) {
        if (run.isEmpty()) return
        val current = binding ?: return
        checkpoints.record(current.scope, run, sample) {
            if (binding != current) return@record
            runCatching { current.engine?.let { journal.replay(current.scope, it) }; if (immediate) current.engine?.flushRun(run) }
            // After an immediate flush, the next timed flush is pushed out to 30 s.
            if (immediate && foreground) schedule(current, RETRY_MINIMUM)
        }
    }

    fun continuing(ready: (List<ProgressSnapshot>) -> Unit) {
        val current = binding ?: return ready(emptyList())
        worker.execute {
            val rows = if (binding == current) runCatching { current.engine?.continuing().orEmpty() }.getOrDefault(emptyList()) else emptyList()
            main.post { if (binding == current) ready(rows) }
        }
    }

    private fun schedule(owner: Binding, delay: Long) {
        // Stale owners, background and offline states never arm a timer.
        if (binding != owner || !foreground || !online) return
        timer?.cancel(false)
        timer = worker.schedule(Runnable {
            if (binding != owner || !foreground || !online) return@Runnable
            runCatching { owner.engine?.let { journal.replay(owner.scope, it); it.flushAll() } }
            val pending = owner.engine?.hasPending == true
            // Attempts are capped at 6. For example, the first pending result gives BACKOFF[0] =
            // 1000 ms plus up to 499 ms of jitter, and the sixth and later give 60 000 ms. Once
            // nothing is pending, attempts reset to 0 and the next flush comes after 30 000 ms.
            owner.attempts = if (pending) (owner.attempts + 1).coerceAtMost(BACKOFF.size) else 0
            val base = if (pending) BACKOFF[(owner.attempts.coerceAtLeast(1) - 1)] else IDLE_INTERVAL
            schedule(owner, base + if (pending) (Math.random() * 500).toLong() else 0L)
        }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * This is a plain class, so == compares identity, and each bind gets a distinct owner for the
     * stale checks.
     */
    private class Binding(val scope: ProgressScope) {
        var engine: ProgressEngine? = null
        var attempts = 0
    }

    private companion object {
        const val IDLE_INTERVAL = 30_000L
        const val RETRY_MINIMUM = 30_000L
        // Retry delays in milliseconds, indexed by the number of failed attempts.
        val BACKOFF = longArrayOf(1_000L, 2_000L, 5_000L, 15_000L, 30_000L, 60_000L)
    }
}
