/*
 * Fetches a channel's guide history one page at a time through a chain of asynchronous steps. The
 * store is read on io, the provider is called on worker, and the page is saved on io, while every
 * decision runs in blocks posted to main. A single Job holds its position in the date list and its
 * page and failure counters. It stays active only while it is the job field and the adapter's time
 * provenance matches its selection. Only one provider request runs at a time, tracked by
 * providerBusy, and a job that finds the slot taken is resumed once it frees. Finishing schedules
 * a re-selection after a cooldown, and cancel() clears all state and pending timers.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgHistoryDate
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgTraceContext
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.historyEvents
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Prefetches paged provider EPG history for the selected Stalker channel: today first, then up to 30 past and 7 upcoming days. */
internal class StalkerGuidePrefetch(
    private val scope: EpgScope,
    private val adapter: LiveAdapter,
    private val store: EpgStore,
    private val worker: ExecutorService,
    private val io: ExecutorService,
    private val main: Executor,
    private val clock: Clock,
    private val schedule: ((Long, () -> Unit) -> CategoryBrowseTask)?,
    private val diagnostics: EpgDiagnostics,
    private val published: () -> Unit,
    private val statusChanged: (EpgHistoryStatus) -> Unit,
    private val providerReleased: () -> Unit = {},
) {
    // Equality of this data class decides whether select restarts: a change in channel id, source,
    // provenance, date or playback cancels the running job and clears the cooldown.
    private data class Selection(
        val channel: String,
        val source: EpgSourceStamp?,
        val provenance: String?,
        val date: LocalDate?,
        val playback: Boolean,
    )

    // index points at the next entry of dates; it advances when a date is complete, fresh, in
    // retry backoff or fails without ending the job.
    private class Job(val channel: LiveChannel, val selection: Selection, val today: LocalDate, val dates: List<LocalDate>, val started: Long) {
        var index = 0
        var consecutiveFailures = 0
        var hadErrors = false
        var pages = 0
        /**
         * Cancelled by cancel() and by the deadline; each io and worker step calls
         * throwIfCancelled, so a cancelled job's pending work fails instead of writing.
         */
        val token = LiveCancellation()
        /**
         * Uses nanoTime so the time limit in next is unaffected by changes to the injected clock;
         * started uses the clock and only feeds the history_available trace.
         */
        val monotonicStart = System.nanoTime()
    }

    private var selected: Selection? = null
    private var selectedChannel: LiveChannel? = null
    // Volatile because current(job) reads it on the io thread during the commit step.
    @Volatile private var job: Job? = null
    // Epoch millis before which select will not start a new job; 0 means no cooldown.
    private var nextCycle = 0L
    private var wake: CategoryBrowseTask? = null
    private var deadline: CategoryBrowseTask? = null
    // Holds at most one job parked on a busy provider; a later park overwrites it.
    private var waitingForProvider: Job? = null
    @Volatile var providerBusy: Boolean = false
        private set

    // When the selection is unchanged and a job is running or the cooldown is still pending, this
    // only refreshes selectedChannel. Otherwise it builds the date list. With no requested date
    // and no playback, the list is today, today-1, today+1, …, today-7, today+7, then today-8
    // through today-30, for 38 dates. A requested date goes first, and distinct drops its later
    // duplicate. Playback loads only the requested date or today.
    fun select(channel: LiveChannel, source: EpgSourceStamp?, provenance: String?, requestedDate: LocalDate? = null, playback: Boolean = false) {
        val selection = Selection(channel.id, source, provenance, requestedDate, playback)
        if (selected != selection) {
            cancel()
            selected = selection
            nextCycle = 0L
        }
        selectedChannel = channel
        if (job != null || clock.millis() < nextCycle) return
        wake?.cancel()
        wake = null
        val today = adapter.epgHistoryDate(clock.instant())
        val dates = buildList {
            requestedDate?.let(::add)
            if (playback) {
                if (isEmpty()) add(today)
            } else {
                add(today)
                repeat(30) {
                    add(today.minusDays((it + 1).toLong()))
                    if (it < 7) add(today.plusDays((it + 1).toLong()))
                }
            }
        }.distinct()
        val current = Job(channel, selection, today, dates, clock.millis())
        job = current
        // The status callback may re-enter and cancel or replace the job, so the identity is
        // checked again before any timers are armed.
        statusChanged(EpgHistoryStatus.LOADING)
        if (job !== current) return
        // Hard stop of 30 s for playback or 180 s otherwise; when it fires, it cancels the token
        // and finishes as bounded. next enforces the same limits with nanoTime.
        deadline = schedule?.invoke(if (current.selection.playback) 30_000L else 180_000L) {
            main.execute {
                if (job === current) {
                    current.token.cancel()
                    finish(current, bounded = true)
                }
            }
        }
        val scheduled = schedule
        if (scheduled != null) {
            // With a scheduler, the first step waits 250 ms; without one, next runs synchronously.
            wake = scheduled.invoke(250) {
                main.execute { if (continueOnMain(current)) next(current) }
            }
            return
        }
        next(current)
    }

    // Clears selected, so the next select always counts as a change and starts fresh. providerBusy
    // is left alone; an in-flight worker request still clears it when it returns.
    fun cancel() {
        job?.let { diagnostics.emit(scope, "history_stop", it.channel.id, null, mapOf("provider_date" to (it.selection.date ?: it.today).toString(), "reason" to "cancelled", "completed" to false)) }
        job?.token?.cancel()
        job = null
        selected = null
        selectedChannel = null
        wake?.cancel()
        wake = null
        nextCycle = 0L
        deadline?.cancel()
        deadline = null
        waitingForProvider = null
    }

    val busy: Boolean get() = job != null

    // True while a non-playback job is on its first three dates (today and the nearest past and
    // upcoming day), or on its first date when a requested date leads.
    val priorityBusy: Boolean
        get() = job?.let { !it.selection.playback && it.index < if (it.selection.date == null) 3 else 1 } == true

    // Used off the main thread in the commit step; it also fails when that thread is interrupted.
    private fun current(job: Job): Boolean = this.job === job && !Thread.currentThread().isInterrupted && adapter.epgTimeProvenance == job.selection.provenance

    // Returns false for a stale job without side effects. If the provenance has changed, it tears
    // the whole prefetch down, reports IDLE and publishes.
    private fun continueOnMain(job: Job): Boolean {
        if (this.job !== job) return false
        if (adapter.epgTimeProvenance == job.selection.provenance) return true
        cancel()
        statusChanged(EpgHistoryStatus.IDLE)
        published()
        return false
    }

    private fun trace(action: String, job: Job, elapsed: Long, count: Int = 0) {
        if (diagnostics.enabled) diagnostics.emit(scope, "guide_loading", job.channel.id, null, mapOf("action" to action, "elapsed_ms" to elapsed.coerceAtLeast(0L), "events_count" to count))
    }

    // Ignores stale jobs. The reason is chosen in order: any error, then page budget reached, then
    // deadline, else date_complete. The cooldown is 30 s after an error or a bound and 15 min
    // after full completion. If finished at 12:00:00, the next cycle is allowed from 12:15:00, and
    // the timer then re-selects with the same parameters using the latest selectedChannel.
    private fun finish(job: Job, error: Boolean = false, bounded: Boolean = false) {
        if (this.job !== job) return
        deadline?.cancel()
        deadline = null
        this.job = null
        val failed = error || job.hadErrors
        diagnostics.emit(scope, "history_stop", job.channel.id, null, mapOf(
            "provider_date" to (job.selection.date ?: job.today).toString(),
            "reason" to when {
                failed -> "provider_failed"
                bounded && job.pages >= pageBudget(job) -> "page_budget"
                bounded -> "deadline"
                else -> "date_complete"
            },
            "observed_items" to job.pages,
        ))
        val delay = if (failed || bounded) 30_000L else 15 * 60_000L
        nextCycle = clock.millis() + delay
        statusChanged(if (failed) EpgHistoryStatus.ERROR else EpgHistoryStatus.IDLE)
        published()
        if (selected == job.selection) {
            wake?.cancel()
            wake = schedule?.invoke(delay) {
                main.execute {
                    if (selected == job.selection) selectedChannel?.let { select(it, job.selection.source, job.selection.provenance, job.selection.date, job.selection.playback) }
                }
            }
        }
    }

    // Runs one page of the current date per call, then calls itself again from the commit
    // callback.
    private fun next(job: Job) {
        if (!continueOnMain(job)) return
        if (job.index >= job.dates.size) return finish(job)
        // A page budget of 4 for playback or MAX_PAGES otherwise, and the same time limits as the
        // deadline timer.
        if (job.pages >= pageBudget(job) || System.nanoTime() - job.monotonicStart >= if (job.selection.playback) 30_000_000_000L else 180_000_000_000L) return finish(job, bounded = true)
        val date = job.dates[job.index]
        io.execute {
            val cached = runCatching {
                job.token.throwIfCancelled()
                // Throws if the store's source stamp no longer matches the selection, which ends
                // the job with an error.
                check(store.sourceStamp(scope) == job.selection.source)
                store.historyDate(scope, job.channel.id, date)
            }
            main.execute {
                if (!continueOnMain(job)) return@execute
                cached.onFailure { finish(job, error = true); return@execute }
                val value = cached.getOrThrow()
                if (value?.fresh(clock.instant(), job.today) == true) {
                    diagnostics.emit(scope, "history_stop", job.channel.id, null, mapOf("provider_date" to date.toString(), "reason" to "fresh_date", "completed" to true))
                    return@execute completeDate(job).also { next(job) }
                }
                // The date is still in backoff: it is skipped, but hadErrors makes finish report
                // provider_failed with the short cooldown.
                if ((value?.retryAfterMillis ?: 0L) > clock.millis()) {
                    diagnostics.emit(scope, "history_stop", job.channel.id, null, mapOf("provider_date" to date.toString(), "reason" to "retry_date", "completed" to false))
                    job.hadErrors = true
                    completeDate(job)
                    return@execute next(job)
                }
                // Resumes from the stored cursor when the date is incomplete; a complete or absent
                // record starts from a new cursor.
                val cursor = value?.takeUnless { it.complete }?.cursor ?: EpgHistoryCursor()
                // The job is parked without advancing index, so the same date is retried when the
                // worker callback resumes it.
                if (providerBusy) {
                    waitingForProvider = job
                    return@execute
                }
                providerBusy = true
                // Counted before the request, so failed pages also use up the budget.
                job.pages++
                worker.execute {
                    if (diagnostics.enabled) {
                        job.token.epgTrace = EpgTraceContext(diagnostics, scope, diagnostics.nextAttemptId(), job.channel.id)
                    }
                    val providerStarted = System.nanoTime()
                    val fetched = runCatching {
                        job.token.throwIfCancelled()
                        diagnostics.emit(scope, "history_request", job.channel.id, null, mapOf("provider_date" to date.toString(), "requested_page" to cursor.nextPage))
                        adapter.loadEpgHistoryPage(job.channel, date, cursor, job.token).also {
                            job.token.throwIfCancelled()
                            // Rejects a page fetched under a different time provenance than the
                            // selection's, turning it into a failure.
                            check(job.token.epgRequestTimeProvenance == null || job.token.epgRequestTimeProvenance == job.selection.provenance)
                        }
                    }
                    // error_class is cancelled, the lowercase LiveFailure reason, or
                    // provider_failure.
                    fetched.exceptionOrNull()?.let { failure ->
                        diagnostics.emit(scope, "history_stop", job.channel.id, null, mapOf(
                            "provider_date" to date.toString(),
                            "requested_page" to cursor.nextPage,
                            "error_class" to if (failure is CancellationException) "cancelled" else (failure as? LiveFailure)?.reason?.name?.lowercase() ?: "provider_failure",
                            "reason" to "provider_failed",
                            "completed" to false,
                        ))
                    }
                    // Frees the provider slot before the page is committed, so a parked job can
                    // start its request in parallel; if none is waiting and this job is gone,
                    // providerReleased is notified.
                    main.execute {
                        providerBusy = false
                        val waiting = waitingForProvider
                        waitingForProvider = null
                        if (waiting != null && continueOnMain(waiting)) {
                            next(waiting)
                        } else if (this.job !== job) providerReleased()
                    }
                    trace("history_provider", job, (System.nanoTime() - providerStarted) / 1_000_000L, fetched.getOrNull()?.events.orEmpty().size)
                    io.execute {
                        val commitStarted = System.nanoTime()
                        val committed = runCatching {
                            job.token.throwIfCancelled()
                            check(current(job) && store.sourceStamp(scope) == job.selection.source)
                            val loaded = fetched.getOrNull()
                            val now = clock.instant()
                            // On success it stores the provider's cursor and completeness with the
                            // fetch time. On failure it keeps the previous record or a new one,
                            // marks it incomplete, adds one to failureCount up to 16, and sets a
                            // retry 30 s ahead. INVALID_RESPONSE also resets the cursor so the
                            // date restarts from its first page.
                            val history = loaded?.let { EpgHistoryDate(date, it.cursor, it.complete, now.toEpochMilli()) } ?: (value ?: EpgHistoryDate(date, cursor)).copy(
                                cursor = if ((fetched.exceptionOrNull() as? LiveFailure)?.reason == LiveError.INVALID_RESPONSE) EpgHistoryCursor() else cursor,
                                complete = false,
                                failureCount = ((value?.failureCount ?: 0) + 1).coerceAtMost(16),
                                retryAfterMillis = now.toEpochMilli() + 30_000L,
                            )
                            // A false result from the store fails the commit, which ends the job
                            // with an error.
                            check(store.saveHistoryPage(scope, job.channel.id, history, loaded?.events.orEmpty(), now, job.selection.source))
                            if (diagnostics.isHistoryTarget(scope, job.channel.id, date)) {
                                val start = date.atStartOfDay(ZoneOffset.UTC).toInstant()
                                // Reads from one day before the date's UTC midnight to two days
                                // after, then keeps events whose start or last nanosecond falls on
                                // the provider date.
                                val stored = store.read(scope, listOf(job.channel.id), EpgWindow(start.minusSeconds(86_400), start.plusSeconds(172_800)))[job.channel.id]
                                diagnostics.historyEvents(scope, job.channel.id, date, "history_store", stored?.events.orEmpty().filter { adapter.epgHistoryDate(it.startInstant) == date || adapter.epgHistoryDate(it.endInstant.minusNanos(1)) == date }, mapOf("completed" to history.complete, "limited" to (stored?.limited == true), "next_page" to history.cursor.nextPage, "observed_items" to history.cursor.observedItems))
                            }
                            history
                        }
                        trace("history_commit", job, (System.nanoTime() - commitStarted) / 1_000_000L)
                        main.execute {
                            if (!continueOnMain(job)) return@execute
                            committed.onFailure { finish(job, error = true); return@execute }
                            fetched.onFailure {
                                job.hadErrors = true
                                job.consecutiveFailures++
                                val terminal = it is CancellationException || (it as? LiveFailure)?.reason == LiveError.AUTHORIZATION || job.consecutiveFailures >= 3
                                if (terminal) finish(job, error = true) else {
                                    completeDate(job)
                                    next(job)
                                }
                                return@execute
                            }
                            job.consecutiveFailures = 0
                            trace("history_available", job, clock.millis() - job.started, fetched.getOrThrow().events.size)
                            published()
                            // Only a complete date advances index; an incomplete one loops back to
                            // fetch its next page.
                            if (committed.getOrThrow().complete) completeDate(job)
                            if (job.selection.playback && job.index < job.dates.size) {
                                // Playback spaces its pages 1 s apart; without a scheduler, it
                                // ends as bounded instead.
                                wake = (schedule ?: return@execute finish(job, bounded = true)).invoke(1_000) { main.execute { if (continueOnMain(job)) next(job) } }
                            } else next(job)
                        }
                    }
                }
            }
        }
    }

    // After the third date the status turns IDLE and is published, while the prefetch keeps
    // running in the background.
    private fun completeDate(job: Job) {
        job.index++
        if (job.index == 3) {
            statusChanged(EpgHistoryStatus.IDLE)
            published()
        }
    }

    private fun pageBudget(job: Job): Int = if (job.selection.playback) 4 else MAX_PAGES

    companion object {
        /**
         * Page cap for one non-playback job across all its dates.
         */
        const val MAX_PAGES = 96
    }
}
