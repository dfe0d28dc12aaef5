/*
 * Syncs stored EPG catalogues in the background for authorized accesses other than the active one,
 * one access at a time and only while the active access is idle. Each remembered access has a Plan
 * that holds its retry timing, and each attempt has a Run that moves from reading the store to
 * loading categories, then channel lists one category at a time, then handing each list to an
 * EpgCoordinator. Blocking work runs on the worker executors. Every result is posted back through
 * `main`, where `current` drops it if the run was stopped or its plan replaced. `finish` sets the
 * plan's next eligible time and calls `pump` to start the next plan.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgRetention
import biz.alvavan.universalplayer.media.epg.EpgScope
import biz.alvavan.universalplayer.media.epg.EpgSourceStamp
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgSyncState
import biz.alvavan.universalplayer.media.epg.StoredCatalogue
import biz.alvavan.universalplayer.session.SessionController
import java.time.Clock
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Owns the plans and the single in-flight run. The three worker executors do store I/O, adapter
 * loading and EPG fetching, and `main` is where all state changes happen.
 */
internal class EpgOtherAccessSync(
    private val factory: (MediaConfigSummary) -> LiveAdapter,
    private val store: EpgStore,
    private val epgWorker: ExecutorService,
    private val catalogueWorker: ExecutorService,
    private val ioWorker: ExecutorService,
    private val main: Executor,
    private val clock: Clock,
    private val diagnostics: EpgDiagnostics = EpgDiagnostics.NONE
) {
    private var closed = false
    private var suspended = false
    private var authorizationBusy = false
    /**
     * The active access is never synced here, and while it is not idle no run may start or
     * continue.
     */
    private var activeId: Long? = null
    private var activeIdle = false
    /**
     * Maps each authorized access id to its service key; a plan is usable only while this map
     * holds the plan's exact service key.
     */
    private var authorized: Map<Long, String?> = emptyMap()
    /**
     * Insertion order decides both which eligible plan `pump` picks first and which plan is
     * evicted first.
     */
    private val plans = LinkedHashMap<Long, Plan>()
    /**
     * Keeps the last gate metadata per access so that repeated identical gate events are not
     * emitted.
     */
    private val traceGates = LinkedHashMap<Long, Map<String, Any?>>()
    private var running: Run? = null

    /**
     * Replaces the authorization view from the session state, then drops plans and stops the run
     * when they no longer match it.
     */
    fun updateAuthorization(member: SessionController.UiState) {
        if (closed) return
        authorizationBusy = member.busy || member.restoringSession
        // `singleOrNull` leaves out any access id that appears more than once, so duplicated ids
        // are never authorized. Ids of zero or below and entries whose availability is not
        // "available" are left out too.
        authorized = if (member.loggedIn) {
            member.accesses
                .groupBy { it.accessId }
                .mapNotNull { (id, items) ->
                    items.singleOrNull()
                        ?.takeIf { id > 0L && it.availability == "available" }
                        ?.let { id to it.serviceKey }
                }
                .toMap()
        } else emptyMap()
        // A plan is dropped when its service key no longer matches the authorized one. It is also
        // dropped when the session's current media for that id is no longer eligible or has
        // changed protocol or service key.
        plans.entries.removeAll { (id, plan) ->
            val media = member.media?.takeIf { it.accessId == id }
            authorized[id] != plan.media.serviceKey || media != null &&
                (!eligible(media) || media.protocol != plan.media.protocol ||
                    media.serviceKey != plan.media.serviceKey)
        }
        // Plan has no equals override, so this is an identity check: a run whose plan was removed
        // or replaced is stopped. Any run is also stopped while authorization is busy.
        if (running?.let { plans[it.plan.media.accessId] != it.plan || authorizationBusy } == true) stopRun()
        pump()
    }

    /**
     * Registers or replaces the plan for an access and then tries to start a run.
     */
    fun remember(media: MediaConfigSummary) {
        if (closed || !eligible(media) || authorized[media.accessId] != media.serviceKey) {
            // The gate reason is chosen in this order, so a closed instance always reports
            // "closed" even when the media is also unavailable.
            traceGate(
                media,
                when {
                    closed -> "closed"
                    !media.mediaAvailable -> "media_unavailable"
                    !media.capabilities.epg -> "capability_disabled"
                    authorized[media.accessId] != media.serviceKey -> "access_not_authorized"
                    else -> "private_config_unavailable"
                }
            )
            return
        }
        val current = plans[media.accessId]
        // If the same media is remembered again, nothing changes, so its retry timing is kept. A
        // changed media gets a new Plan, which resets failures and makes it eligible at once.
        if (current?.media == media) return
        // A running plan that is about to be replaced is stopped first, because its results would
        // belong to outdated media.
        if (running?.plan == current && current != null) stopRun()
        plans[media.accessId] = Plan(media)
        // Evict the oldest plans, keeping the active access and the one just remembered.
        while (plans.size > MAX_REMEMBERED_ACCESSES) {
            // Takes the oldest key in insertion order. If every remaining key is the active access
            // or the new one, the loop stops and the map may stay above the limit.
            val id = plans.keys.firstOrNull { it != activeId && it != media.accessId } ?: break
            if (running?.plan == plans[id]) stopRun()
            plans.remove(id)
        }
        pump()
    }

    /**
     * Changing the active access also lifts a suspension.
     */
    fun setActive(accessId: Long?, idle: Boolean) {
        if (closed) return
        activeId = accessId
        activeIdle = idle
        suspended = false
        // A busy active access takes priority, so any run stops. An idle one only stops the run if
        // that run is for the access that just became active.
        if (!idle || running?.plan?.media?.accessId == accessId) stopRun()
        pump()
    }

    /**
     * Unlike `setActive`, this does not call `pump`, so nothing starts until `setActive` lifts the
     * suspension.
     */
    fun suspend() {
        if (closed) return
        suspended = true
        stopRun()
    }

    /**
     * This is a one-way shutdown: every later public call returns early.
     */
    fun close() {
        if (closed) return
        closed = true
        stopRun()
        plans.clear()
        authorized = emptyMap()
    }

    /**
     * Media counts only with a positive id, available media, EPG capability and a private config
     * whose type matches its protocol.
     */
    private fun eligible(media: MediaConfigSummary): Boolean {
        if (media.accessId <= 0L || !media.mediaAvailable || !media.capabilities.epg) return false
        return when (media.protocol) {
            MediaProtocol.XTREAM -> media.privateConfig is XtreamConfig
            MediaProtocol.STALKER -> media.privateConfig is StalkerConfig
        }
    }

    private fun allowed(): Boolean = !closed && !suspended && !authorizationBusy &&
        activeIdle && authorized.isNotEmpty()

    /**
     * Every asynchronous callback checks this before touching state. It fails once the run was
     * stopped, the gates closed, the access became active, the plan was replaced or the authorized
     * service key changed.
     */
    private fun current(run: Run): Boolean = running === run && allowed() &&
        run.plan.media.accessId != activeId &&
        plans[run.plan.media.accessId] === run.plan &&
        authorized[run.plan.media.accessId] == run.plan.media.serviceKey

    /**
     * Starts at most one run. When it cannot start one, it records the blocking reason on every
     * plan.
     */
    private fun pump() {
        if (!allowed() || running != null) {
            val reason = when {
                closed -> "closed"
                suspended -> "suspended"
                authorizationBusy -> "authorization_busy"
                !activeIdle -> "active_access_priority"
                authorized.isEmpty() -> "access_not_authorized"
                else -> "in_flight"
            }
            plans.values.forEach { traceGate(it.media, reason) }
            return
        }
        // Picks the first plan in insertion order that is not the active access and whose backoff
        // has passed.
        val plan = plans.values.firstOrNull { it.media.accessId != activeId && clock.millis() >= it.eligibleAt }
            ?: run {
                plans.values.forEach { plan ->
                    traceGate(
                        plan.media,
                        if (plan.media.accessId == activeId) "current_access" else "backoff"
                    )
                }
                return
            }
        traceGate(plan.media, "eligible")
        val run = Run(plan)
        running = run
        readStored(run) {
            // Skip the network only when the stored catalogue and every category are still fresh.
            val complete = (run.scope.protocol != MediaProtocol.STALKER || run.sourceStamp != null) &&
                catalogueFresh(run)
            if (complete && run.catalogue.categories.all { categoryFresh(run, it) }) finish(run, false)
            else discoverCategories(run)
        }
    }

    /**
     * Reads the source stamp, catalogue, per-channel sync states and snapshot state on `ioWorker`.
     * It applies them on `main` only if the run is still current, so that later freshness checks
     * see the latest stored stamps.
     */
    private fun readStored(run: Run, complete: () -> Unit) {
        ioWorker.execute {
            val result = runCatching {
                run.token.throwIfCancelled()
                run.sourceStamp = store.sourceStamp(run.scope)
                Triple(
                    store.catalogue(run.scope),
                    store.syncStates(run.scope),
                    store.snapshotState(run.scope)
                )
            }
            main.execute {
                if (!current(run)) return@execute
                result.onSuccess {
                    run.catalogue = it.first
                    run.states = it.second
                    run.snapshot = it.third
                    complete()
                }.onFailure { finish(run, true) }
            }
        }
    }

    /**
     * A null stamp is stale. A stamp in the future gives a negative age, which falls outside the
     * range and also counts as stale.
     */
    private fun Long?.fresh(): Boolean {
        val age = this?.let { clock.millis() - it } ?: return false
        // With SUCCESS_REF_MS at 900,000, a stamp 899,999 ms old is fresh and one 900,000 ms old
        // is stale.
        return age in 0 until SUCCESS_REF_MS
    }

    private fun catalogueFresh(run: Run): Boolean {
        return run.catalogue.categoriesUpdatedAtMillis.fresh()
    }

    /**
     * A category is fresh only if its channel list stamp is fresh and every channel in it has a
     * stored sync state that is not due for the chosen window. A category with no stored channels
     * needs only the stamp.
     */
    private fun categoryFresh(run: Run, category: LiveCategory): Boolean {
        val catalogue: StoredCatalogue = run.catalogue
        if (!catalogue.channelUpdatedAtMillis[category.id].fresh()) return false
        val channels = catalogue.channels.filter { it.categoryId == category.id }
        if (channels.isEmpty()) return true
        val now = clock.instant()
        // Anchored accesses check against the full retention window and pass `requireRequestedWindow = true`.
        // All others use the coordinator's current window.
        val anchored = run.plan.media.serviceKey == "mtb_ultimate" &&
            run.scope.protocol == MediaProtocol.XTREAM
        val window = if (anchored) EpgRetention.fullRequestWindow(now) else EpgCoordinator.windowAt(now)
        // For Stalker, the whole category is stale when the snapshot state is missing or due.
        if (run.plan.media.protocol == MediaProtocol.STALKER &&
            run.snapshot?.due(window, now, run.plan.media.protocol) != false
        ) return false
        return channels.all { channel ->
            val state: EpgSyncState? = run.states[channel.id]
            // A channel with no stored state gives null here, which is not false, so it makes the
            // category stale.
            state?.due(window, now, run.plan.media.protocol, requireRequestedWindow = anchored) == false
        }
    }

    /**
     * Creates the adapter, loads the category list, stores it, and then reads the store again
     * before walking the categories.
     */
    private fun discoverCategories(run: Run) {
        traceGate(run.plan.media, "catalogue_loading")
        // If the factory throws, the run ends as a failure and gets backoff, and no worker is
        // used.
        val adapter = try { factory(run.plan.media) } catch (_: Exception) { finish(run, true); return }
        run.adapter = adapter
        catalogueWorker.execute {
            val result = runCatching {
                run.token.throwIfCancelled()
                // `require` throws when there are more than 2,000 categories, and that failure
                // ends the run.
                adapter.loadCategories(run.token).also { require(it.size <= 2_000) }
            }
            main.execute {
                if (!current(run)) return@execute
                result.onSuccess {
                    // When ids repeat, the first category with each id is kept.
                    run.categories = it.distinctBy(LiveCategory::id)
                    persistCatalogue(
                        run,
                        write = {
                            adapter.epgTimeProvenance?.let { store.prepareSource(run.scope, it) }
                            store.saveCategories(run.scope, run.categories, clock.millis())
                        }
                    ) { readStored(run) { nextCategory(run) } }
                }.onFailure { finish(run, true) }
            }
        }
    }

    /**
     * Moves past fresh categories and schedules a channel load for the first stale one. It then
     * returns, and is called again after the coordinator goes idle. A run with no stale categories
     * left ends as a success.
     */
    private fun nextCategory(run: Run) {
        if (!current(run)) return
        while (run.categoryIndex < run.categories.size) {
            val category = run.categories[run.categoryIndex++]
            if (!categoryFresh(run, category)) {
                val adapter = run.adapter ?: return
                catalogueWorker.execute {
                    val result = runCatching {
                        run.token.throwIfCancelled()
                        adapter.loadChannels(category, run.token).also { require(it.size <= 20_000) }
                    }
                    main.execute {
                        if (!current(run)) return@execute
                        result.onSuccess { channels ->
                            if (diagnostics.enabled) {
                                diagnostics.emit(
                                    run.scope,
                                    "demand",
                                    fields = mapOf(
                                        "component" to "other_access",
                                        "reason" to "catalogue_observed",
                                        "channels_count" to channels.size,
                                        "catalogue_observed" to true
                                    )
                                )
                            }
                            // Anchored accesses skip the distinct-channel cap below.
                            val anchored = run.plan.media.serviceKey == "mtb_ultimate" &&
                                run.scope.protocol == MediaProtocol.XTREAM
                            if (!anchored) {
                                // Channel ids build up across all categories of this run. More
                                // than 20,000 distinct ids ends the run as a failure.
                                run.seenChannels += channels.map(LiveChannel::id)
                                if (run.seenChannels.size > 20_000) {
                                    finish(run, true)
                                    return@execute
                                }
                            }
                            persistCatalogue(
                                run,
                                write = {
                                    store.saveChannels(
                                        run.scope,
                                        category.id,
                                        channels,
                                        clock.millis()
                                    )
                                }
                            ) {
                                // One coordinator is created for each run and reused for every
                                // later category. Its change callback is how a category's EPG work
                                // hands control back.
                                val coordinator = run.coordinator ?: EpgCoordinator(
                                    accessId = run.scope.accessId,
                                    protocol = run.scope.protocol,
                                    adapter = adapter,
                                    worker = epgWorker,
                                    main = main,
                                    clock = clock,
                                    store = store,
                                    ioWorker = ioWorker,
                                    diagnostics = diagnostics,
                                    mtbFullGuide = anchored,
                                    changed = { advanceWhenIdle(run) }
                                ).also { run.coordinator = it }
                                // Set before the catalogue is assigned, so that `advanceWhenIdle`,
                                // whether called here or from `changed`, knows this category is
                                // waiting.
                                run.waitingForEpg = true
                                coordinator.setCatalogue(channels)
                                advanceWhenIdle(run)
                            }
                        }.onFailure { finish(run, true) }
                    }
                }
                return
            }
        }
        finish(run, false)
    }

    /**
     * Continues to the next category once the coordinator for this run reports that it is idle.
     */
    private fun advanceWhenIdle(run: Run) {
        if (!current(run) || !run.waitingForEpg) return
        // If the coordinator has a retry scheduled in the future, the run is counted as failed so
        // the plan backs off instead of waiting.
        if ((run.coordinator?.syncRetryAtMillis ?: 0L) > clock.millis()) return finish(run, true)
        if (run.coordinator?.syncIdle != true) return
        run.waitingForEpg = false
        // Reads the store again so that the next freshness checks see the EPG states just written.
        readStored(run) { nextCategory(run) }
    }

    /**
     * Runs the write on `ioWorker` and calls `complete` on `main` only if the run is still
     * current.
     */
    private fun persistCatalogue(run: Run, write: () -> Unit, complete: () -> Unit) {
        ioWorker.execute {
            val result = runCatching {
                run.token.throwIfCancelled()
                write()
                // The second check means that a run cancelled during the write is treated as
                // failed rather than continuing.
                run.token.throwIfCancelled()
            }
            main.execute {
                if (!current(run)) return@execute
                result.onSuccess { complete() }
                    .onFailure { finish(run, true) }
            }
        }
    }

    /**
     * Has no effect for a run that is no longer running. Otherwise it sets the plan's next
     * eligible time, stops the run and starts the next one.
     */
    private fun finish(run: Run, failed: Boolean) {
        if (running !== run) return
        if (diagnostics.enabled) diagnostics.emit(
            run.scope,
            "finish",
            fields = mapOf(
                "component" to "other_access",
                "success" to !failed,
                "reason" to if (failed) "sync_failed" else "completed"
            )
        )
        if (failed) {
            run.plan.failures = (run.plan.failures + 1).coerceAtMost(6)
            // The delay doubles with each failure: 30 s, 60 s, 120 s, 240 s, 480 s. At six
            // failures, 960 s is capped to 900 s.
            run.plan.eligibleAt = clock.millis() + (RETRY_BASE_MS shl (run.plan.failures - 1)).coerceAtMost(SUCCESS_REF_MS)
        } else {
            run.plan.failures = 0
            val now = clock.millis()
            val catalogue: StoredCatalogue = run.catalogue
            // Collects every stored success stamp: catalogue, each category's channel list, each
            // channel's fetch and the snapshot.
            val succeeded = listOfNotNull(catalogue.categoriesUpdatedAtMillis) +
                    catalogue.channelUpdatedAtMillis.values +
                    run.states.values.mapNotNull(EpgSyncState::fetchedAtMillis) +
                    listOfNotNull(run.snapshot?.fetchedAtMillis)
            // Next run is due when the earliest stored stamp goes stale, at most one interval from now.
            run.plan.eligibleAt = succeeded
                .asSequence()
                .map { it + SUCCESS_REF_MS }
                .filter { it > now }
                .minOrNull()
                ?.coerceAtMost(now + SUCCESS_REF_MS) ?: now + SUCCESS_REF_MS
        }
        // Clearing the run before `pump` lets the next eligible plan start right away.
        stopRun()
        pump()
    }

    /**
     * `running` is cleared first so that every pending callback fails `current`. Then the token is
     * cancelled and the coordinator and adapter are closed. Errors from closing the adapter are
     * ignored.
     */
    private fun stopRun() {
        val run = running ?: return
        running = null
        run.token.cancel()
        run.coordinator?.close()
        run.adapter?.let { adapter -> runCatching { adapter.close() } }
    }

    /**
     * Emits a gate event only when diagnostics are on, the id is positive and the metadata differs
     * from the last one recorded for that access.
     */
    private fun traceGate(media: MediaConfigSummary, reason: String) {
        if (!diagnostics.enabled || media.accessId <= 0L) return
        val metadata = mapOf(
            "component" to "other_access",
            "reason" to reason,
            "media_available" to media.mediaAvailable,
            "capability_epg" to media.capabilities.epg,
            "paused" to suspended,
            "loading" to authorizationBusy
        )
        if (traceGates[media.accessId] == metadata) return
        traceGates[media.accessId] = metadata
        // Keeps at most 32 traced accesses and removes the oldest first.
        while (traceGates.size > MAX_REMEMBERED_ACCESSES) traceGates.remove(traceGates.keys.first())
        diagnostics.emit(EpgScope(media.accessId, media.protocol), "gate", fields = metadata)
    }

    /**
     * Plans are compared by identity, so a new Plan for the same access makes older runs stale.
     */
    private class Plan(
        val media: MediaConfigSummary,
        var eligibleAt: Long = 0L,
        var failures: Int = 0
    )

    /**
     * Holds the state of one sync attempt. Nothing in it carries over to the next run except
     * through the plan's timing fields.
     */
    private class Run(val plan: Plan) {
        val scope = EpgScope(plan.media.accessId, plan.media.protocol)
        val token = LiveCancellation()
        var adapter: LiveAdapter? = null
        var coordinator: EpgCoordinator? = null
        var categories: List<LiveCategory> = emptyList()
        var categoryIndex = 0
        /**
         * Used only for non-anchored accesses.
         */
        val seenChannels = LinkedHashSet<String>()
        var catalogue = StoredCatalogue()
        var states: Map<String, EpgSyncState> = emptyMap()
        var snapshot: EpgSyncState? = null
        var sourceStamp: EpgSourceStamp? = null
        var waitingForEpg = false
    }

    private companion object {
        const val RETRY_BASE_MS = 30_000L
        /**
         * Fifteen minutes: how long a stored stamp stays fresh, the longest delay after a success
         * and the cap on failure backoff.
         */
        const val SUCCESS_REF_MS = 15 * 60_000L
        const val MAX_REMEMBERED_ACCESSES = 32
    }
}
