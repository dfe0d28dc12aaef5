/*
 * Schedules background catalogue prewarming, one access at a time, for authorized MAC/Xtream
 * accesses other than the one currently in use. Callers feed it authorization state, remembered
 * media configs, playback activity and foreground results. Each of those calls prunes or updates
 * the plans and then calls pump. Pump starts at most one Run: the store source and connection are
 * prepared on the worker, then a LibraryCatalogueSync for movies and/or series is started from a
 * callback posted to main. Every callback rechecks current(), so a stale run is only disposed. A
 * finished run pushes its plan's next eligibility time and pumps the next plan.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.session.SessionController
import java.util.concurrent.Executor

/** Coordinates bounded and deliberately rate-limited non-active MAC/Xtream prewarm work. */
internal class LibraryOtherAccessSync(
    private val store: LibraryCatalogueStore,
    private val worker: Executor,
    private val scheduler: LibrarySyncScheduler,
    private val main: Executor,
    private val factory: (MediaConfigSummary) -> LibraryBackgroundConnection,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // eligibleAt is a clock time; pump skips the plan until clock() reaches it, and 0 means it can
    // run at once.
    private class Plan(val media: MediaConfigSummary, val fingerprint: String, var eligibleAt: Long = 0L)
    // One attempt for one plan; disposed makes connection disposal happen at most once, even when
    // dispose is queued twice.
    private class Run(val plan: Plan) {
        val cancellation: LiveCancellation = LiveCancellation(); var connection: LibraryBackgroundConnection? = null
        var sync: LibraryCatalogueSync? = null; var disposed = false
    }

    private var closed = false
    private var activeId: Long? = null
    private var idle = false
    private var suspended = false
    private var authorizationBusy = false
    // Insertion order matters: pump and eviction both pick the oldest remembered entry first.
    private val plans = LinkedHashMap<Long, Plan>(); private var running: Run? = null
    // accessId -> serviceKey of the accesses that may be synchronised in the background.
    private var authorized: Map<Long, String> = emptyMap()

    // Drops plans whose access is no longer authorized or whose current
    // connection no longer matches the remembered one.
    fun updateAuthorization(member: SessionController.UiState) {
        if (closed) return
        // While the session is busy or restoring, allowed() is false and nothing runs.
        authorizationBusy = member.busy || member.restoringSession
        // An access id with several rows, a non-positive id, or an availability other than
        // "available" is left out.
        authorized = if (!member.loggedIn) emptyMap() else member.accesses.groupBy { it.accessId }
            .mapNotNull { (id, rows) -> rows.singleOrNull()?.takeIf { id > 0 && it.availability == "available" }?.let { id to it.serviceKey } }
            .toMap()
        // A plan goes when its serviceKey is no longer authorized. For the access shown in
        // member.media it also goes if that media became ineligible or changed protocol, key,
        // capabilities or fingerprint. A throwing fingerprint counts as a mismatch.
        plans.entries.removeAll { (id, plan) ->
            val media = member.media
            authorized[id] != plan.media.serviceKey || (media != null && media.accessId == id && (
                !eligible(media) || media.protocol != plan.media.protocol || media.serviceKey != plan.media.serviceKey ||
                    media.capabilities != plan.media.capabilities || runCatching { LibraryConnectionIdentity.fingerprint(media) }
                    .getOrNull() != plan.fingerprint))
        }
        val current = running
        // The run is stopped if running is no longer allowed or its plan was replaced or removed.
        if (current != null && (!allowed() || plans[current.plan.media.accessId] != current.plan)) stop()
        pump()
    }

    fun remember(media: MediaConfigSummary) {
        if (closed || !eligible(media) || authorized[media.accessId] != media.serviceKey) return
        val fingerprint = runCatching { LibraryConnectionIdentity.fingerprint(media) }.getOrNull() ?: return
        val plan = plans[media.accessId]
        // An unchanged fingerprint and unchanged capabilities keep the existing plan, including
        // its delay.
        if (plan?.fingerprint == fingerprint && plan.media.capabilities == media.capabilities) return
        if (running?.plan == plan && plan != null) stop()
        plans.remove(media.accessId)
        // A newly remembered access is eligible immediately.
        plans[media.accessId] = Plan(media, fingerprint)
        // With MAX_PLANS 3, a fourth access evicts the oldest key that is neither active nor the
        // new one. If no such key exists, the loop breaks and the map stays over the cap.
        while (plans.size > MAX_PLANS) {
            val evictable =
                plans.keys.firstOrNull { it != activeId && it != media.accessId } ?: break
            if (running?.plan == plans[evictable]) stop()
            plans.remove(evictable)
        }
        pump()
    }

    fun setActive(accessId: Long?, idle: Boolean) {
        if (closed) return
        activeId = accessId
        this.idle = idle
        suspended = false
        // Busy playback stops any run; idle playback only stops a run for the newly active access.
        if (!idle) stop() else if (running?.plan?.media?.accessId == accessId) stop()
        pump()
    }

    fun foregroundCompleted(accessId: Long, failed: Boolean) {
        // The delay is set only when a plan exists: now plus 15 minutes on failure, or plus 6
        // hours otherwise.
        plans[accessId]?.let { it.eligibleAt = clock() + if (failed) FAILURE_DELAY_MS else SUCCESS_DELAY_MS }
    }

    // Keeps the plans; setActive lifts the suspension.
    fun suspend() {
        if (closed) return
        suspended = true
        stop()
    }

    // Final teardown: unlike suspend, discards all plans and authorizations.
    fun close() {
        if (closed) return
        closed = true
        stop()
        plans.clear()
        authorized = emptyMap()
    }

    private fun eligible(media: MediaConfigSummary): Boolean {
        // Requires a positive id, available media and at least one of movies or series.
        if (media.accessId <= 0 || !media.mediaAvailable || (!media.capabilities.movies && !media.capabilities.series)) return false
        return when (media.protocol) {
            MediaProtocol.STALKER -> media.privateConfig is StalkerConfig
            MediaProtocol.XTREAM -> media.privateConfig is XtreamConfig
        }
    }

    private fun allowed() = !closed && !suspended && !authorizationBusy && idle && authorized.isNotEmpty()
    private fun pump() {
        if (!allowed() || running != null) return
        // The active access and plans still inside their delay are skipped.
        val plan = plans.values.firstOrNull { it.media.accessId != activeId && clock() >= it.eligibleAt } ?: return
        val run = Run(plan); running = run
        worker.execute {
            // Cancellation is checked between steps, so a stop during preparation aborts early.
            // The connection is stored on the run so dispose can release it.
            val caches = runCatching {
                run.cancellation.throwIfCancelled()
                val source = store.prepareSource(plan.media.accessId, plan.media.protocol, plan.fingerprint)
                run.cancellation.throwIfCancelled()
                run.connection = factory(plan.media)
                run.cancellation.throwIfCancelled()
                source
            }
            main.execute {
                // A stale run is disposed without changing its plan's eligibleAt.
                if (!current(run)) { dispose(run); return@execute }
                caches.onSuccess { source ->
                    val background = run.connection ?: return@onSuccess finish(run, true)
                    val synchronizer = LibraryCatalogueSync(
                        LibraryRecordCache(store, source, background.adapter),
                        worker, scheduler, clock,
                    ) { cancelled, progress ->
                        if (!cancelled) main.execute {
                            if (current(run)) finish(run, progress.failedCategories > 0)
                        }
                    }
                    // Kinds follow the capabilities, and eligible() guarantees the set is
                    // non-empty.
                    synchronizer.start(setOf(
                        if (plan.media.capabilities.movies) LibraryKind.MOVIES else null,
                        if (plan.media.capabilities.series) LibraryKind.SERIES else null,
                    ).filterNotNull().toSet())
                    run.sync = synchronizer
                }.onFailure { finish(run, true) }
            }
        }
    }

    private fun finish(run: Run, failed: Boolean) {
        if (!current(run)) return
        run.plan.eligibleAt = clock() + if (failed) FAILURE_DELAY_MS else SUCCESS_DELAY_MS
        // stop clears running first, so this pump can start another plan. The finished plan is now
        // delayed and is skipped.
        stop(); pump()
    }

    // Identity checks (===) reject a run whose plan was replaced by an equal-looking new one.
    private fun current(run: Run) = running === run && allowed() && run.plan.media.accessId != activeId &&
        plans[run.plan.media.accessId] === run.plan && authorized[run.plan.media.accessId] == run.plan.media.serviceKey

    private fun stop() {
        // Clearing running first makes current() false for any callbacks still pending on this
        // run.
        val run = running ?: return; running = null
        run.cancellation.cancel()
        run.sync?.close(); dispose(run)
    }

    private fun dispose(run: Run) {
        // Disposal runs on the worker. Exceptions from the connection's dispose are swallowed.
        worker.execute {
            if (run.disposed) return@execute
            run.disposed = true
            run.connection?.let { connection -> runCatching { connection.dispose() } }; run.connection = null
        }
    }

    companion object {
        private const val MAX_PLANS = 3
        /**
         * Six hours after a successful run.
         */
        private const val SUCCESS_DELAY_MS = 6 * 60 * 60_000L
        /**
         * Fifteen minutes after a failed run.
         */
        private const val FAILURE_DELAY_MS = 15 * 60_000L
    }
}
