/*
 * Runs media search for one bound source by combining a local index with an optional remote
 * provider backend, and publishes the merged results as `state` to its observers. `bind` prepares
 * the index on `indexWorker`. Seeding then fills the index while the search is active, or later in
 * the background. `setQuery` debounces a local search on `localWorker` and a remote search on
 * `providerWorker`, and `publish` merges both into ranked per-kind lists. Worker blocks only read
 * values they captured and hand their results back through `main` before touching any field. The
 * `owner`, `session.generation` and revision counters let those callbacks discard work from an
 * older binding, query or run.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveChannel
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor

class SearchCoordinator(
    private val index: SearchIndex,
    private val localWorker: Executor,
    private val providerWorker: Executor,
    private val indexWorker: Executor,
    private val main: Executor,
    private val scheduler: SearchV2Scheduler,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val diagnostics: (String) -> Unit = {}
) {
    private var binding: String? = null
    private var connection: Any? = null
    // Every `reset` increments this value; async callbacks capture it and return early when it has
    // changed, so work started for an earlier binding never writes into the current one.
    private var owner = 0L
    // Both revisions are incremented by `cancelQuery` and by each run, and a callback applies its
    // result only when its captured revision is still the latest.
    private var localRevision = 0L
    private var remoteRevision = 0L
    private var active = false
    private var backgroundIndexingAllowed = false
    private var localTimer: SearchV2Task? = null
    private var remoteTimer: SearchV2Task? = null
    private var localJob: Job? = null
    private var remoteJob: Job? = null
    private var seedJob: Job? = null
    private var backgroundSeedTimer: SearchV2Task? = null
    private var refreshTimer: SearchV2Task? = null
    private var backend: SearchBackend? = null
    var source: SearchSource? = null
        private set
    var session = SearchSession()
        private set
    var state = SearchState()
        private set
    // Holds the last successful local page per kind; a failed local run leaves the previous pages
    // in place.
    private val local = mutableMapOf<SearchKind, SearchPage>()
    // Remote documents accumulate across pages, with duplicates removed by result key, capped at
    // 100 per kind.
    private val remote = mutableMapOf<SearchKind, List<SearchDocument>>()
    // Holds the next remote page per kind, or null when no further page should be requested.
    private val remotePages = mutableMapOf<SearchKind, Int?>()
    private val remoteSeen = mutableMapOf<SearchKind, MutableSet<String>>()
    // Holds the display limit per kind: it defaults to 20, grows in steps of 20 through `more`,
    // and stops at 100.
    private val limits = mutableMapOf<SearchKind, Int>()
    // Keeps `scheduleQuery` from sending the same query to the provider again; it is cleared
    // whenever the query changes or a pending remote search is abandoned.
    private var remoteQueried = false
    // A linked set keeps registration order and ignores a second registration of the same function
    // instance.
    private val observers = linkedSetOf<() -> Unit>()

    internal val currentBackend: SearchBackend?
        get() = backend

    // Builds a result key such as "K:3:abc", length-prefixing providerId.
    private fun resultKey(document: SearchDocument): String =
        "${document.kind.name}:${document.providerId.length}:${document.providerId}"

    fun observe(observer: () -> Unit) {
        observers += observer
    }

    fun removeObserver(observer: () -> Unit) {
        observers -= observer
    }

    private fun notifyChanged() {
        // Iterating over a copy lets an observer remove itself during notification.
        observers.toList().forEach { it() }
    }

    internal fun bind(
        accessId: Long,
        protocol: MediaProtocol,
        fingerprint: String,
        enabled: Set<SearchKind>,
        connectionIdentity: Any? = null,
        createBackend: () -> SearchBackend
    ) {
        // Sorting the kinds by ordinal makes the key independent of set order, so {LIVE, X} and
        // {X, LIVE} give the same key; rebinding is skipped only when the key matches and the
        // connection is the identical object.
        val next = "$accessId:$protocol:$fingerprint:${enabled.sortedBy { it.ordinal }}"
        if (next == binding && connection === connectionIdentity) return
        reset()
        binding = next
        connection = connectionIdentity
        state = SearchState(enabled = enabled, offline = state.offline)
        // This is captured after `reset` has incremented `owner`, so any later `reset` or `bind`
        // makes this prepare result be ignored.
        val bindOwner = owner
        val nextBackend = createBackend()
        backend = nextBackend
        indexWorker.execute {
            val result = runCatching { index.prepare(accessId, protocol, fingerprint) }
            main.execute {
                if (bindOwner != owner || backend !== nextBackend) return@execute
                // When prepare throws, `source` stays null, so `startSeed`, `scheduleQuery` and
                // `acceptLive` do nothing until the next bind.
                result.getOrNull()?.let { source = it }
                if (result.exceptionOrNull() != null) state = state.copy(indexFailed = true)
                if (active) {
                    startSeed()
                    scheduleQuery()
                } else {
                    scheduleBackgroundSeed()
                }
                notifyChanged()
            }
        }
        // Observers are notified at once, so they see the cleared state before prepare finishes.
        notifyChanged()
    }

    fun reset() {
        owner += 1
        active = false
        cancelQuery()
        seedJob?.cancel()
        seedJob = null
        backgroundIndexingAllowed = false
        backgroundSeedTimer?.cancel()
        backgroundSeedTimer = null
        refreshTimer?.cancel()
        refreshTimer = null
        backend?.close()
        backend = null
        binding = null
        connection = null
        source = null
        session = SearchSession()
        local.clear()
        remote.clear()
        remotePages.clear()
        remoteSeen.clear()
        limits.clear()
        remoteQueried = false
        // The offline flag survives a reset because it describes the connection, not the binding.
        state = SearchState(offline = state.offline)
    }

    fun clearCachedData(ready: (Boolean) -> Unit) {
        // `reset` cancels pending jobs and invalidates their callbacks before the clear is queued;
        // `ready` runs on `main` and reports whether the clear threw.
        reset()
        notifyChanged()
        indexWorker.execute {
            val success = runCatching { index.clear() }.isSuccess
            main.execute { ready(success) }
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            backgroundSeedTimer?.cancel()
            backgroundSeedTimer = null
            startSeed()
            scheduleQuery()
        } else {
            // If a remote search was still pending or running, it is marked as not yet queried so
            // that reactivating sends it again.
            if (remoteJob != null || remoteTimer != null) remoteQueried = false
            cancelQuery()
            // A running seed is kept only when background seeding is still allowed and supported
            // by the backend.
            if (!canSeed()) {
                seedJob?.cancel()
                seedJob = null
            }
            refreshTimer?.cancel()
            refreshTimer = null
            state = state.copy(localLoading = false, providerLoading = false, indexing = seedJob != null)
            scheduleBackgroundSeed()
        }
    }

    fun setBackgroundIndexingAllowed(value: Boolean) {
        if (backgroundIndexingAllowed == value) return
        backgroundIndexingAllowed = value
        if (value) {
            scheduleBackgroundSeed()
        } else {
            backgroundSeedTimer?.cancel()
            backgroundSeedTimer = null
            if (!active) {
                seedJob?.cancel()
                seedJob = null
                state = state.copy(indexing = false)
            }
        }
    }

    // Seeding runs while active, or in the background when allowed and supported by the backend.
    private fun canSeed(): Boolean = !state.offline && (active || backgroundIndexingAllowed && backend?.backgroundIndexingSupported == true)

    private fun scheduleBackgroundSeed() {
        // A background seed starts at most once per binding: only when the search is inactive,
        // seeding is possible, a source is prepared, and no seed or timer exists yet.
        if (active || !canSeed() || source == null || seedJob != null || backgroundSeedTimer != null) return
        val owner = owner
        backgroundSeedTimer = scheduler.schedule(2_000L) {
            backgroundSeedTimer = null
            // Owner and `canSeed` are checked again because a rebind or setting change can happen
            // during the 2 s delay.
            if (owner == this.owner && canSeed()) startSeed()
        }
    }

    fun setOffline(value: Boolean) {
        if (state.offline == value) return
        state = state.copy(offline = value)
        // Going offline stops the remote and seed work but keeps the local timers, so local search
        // continues to work.
        if (value) {
            if (remoteJob != null || remoteTimer != null) remoteQueried = false
            remoteTimer?.cancel()
            remoteTimer = null
            remoteJob?.cancel()
            remoteJob = null
            seedJob?.cancel()
            seedJob = null
            backgroundSeedTimer?.cancel()
            backgroundSeedTimer = null
            state = state.copy(providerLoading = false, indexing = false)
        } else if (active) {
            startSeed()
            // Clearing `remoteQueried` lets the provider search for the current query run again
            // after reconnecting.
            remoteQueried = false
            scheduleQuery()
        } else {
            scheduleBackgroundSeed()
        }
        notifyChanged()
    }

    fun setQuery(value: String) {
        // Input is cut to 80 characters before the comparison, so two inputs that share their
        // first 80 characters count as the same query.
        val next = value.take(SearchNormalizer.MAX_QUERY_LENGTH)
        if (next == session.query) return
        session.query = next
        // Incrementing the generation makes any result still in flight for the old query fail the
        // stale check when it arrives.
        session.generation += 1
        session.focusedResultKey = null
        session.firstVisibleKey = null
        session.scrollOffset = 0
        cancelQuery()
        local.clear()
        remote.clear()
        remotePages.clear()
        remoteSeen.clear()
        limits.clear()
        remoteQueried = false
        state = state.copy(query = next, documents = emptyList(), more = emptySet(), localLoading = false, providerLoading = false, localFailed = false, providerFailed = false)
        diagnostics("search_generation=${session.generation} search_query_length=${next.length}")
        scheduleQuery()
        notifyChanged()
    }

    fun acceptLive(accessId: Long, protocol: MediaProtocol, fingerprint: String, channels: List<LiveChannel>) {
        val target = source ?: return
        // Channels are indexed only when they match the prepared source and live search is
        // enabled.
        if (target.accessId != accessId || target.protocol != protocol || target.fingerprint != fingerprint || SearchKind.LIVE !in state.enabled) return
        val owner = owner
        val nativeBackend = backend
        indexWorker.execute {
            val inserted = runCatching {
                // For XTREAM, nothing is inserted once the live checkpoint "provider_finished_ms"
                // is positive.
                if (protocol == MediaProtocol.XTREAM && index.checkpoint(target, SearchKind.LIVE, "provider_finished_ms") > 0L) return@runCatching false
                nativeBackend?.persistLiveArtwork(target, channels, LiveCancellation())
                // Upserts run in chunks of 250, so 600 channels become 250, 250 and 100; `all`
                // stops at the first chunk that returns false, and earlier chunks stay in the
                // index.
                if (!channels.chunked(250).all { index.upsert(target, it.map { channel -> SearchDocument(SearchKind.LIVE, channel.id, channel.categoryId, channel.name, artworkKey = channel.artworkKey) }) }) return@runCatching false
                // Coverage is raised to PARTIAL only from UNKNOWN or FAILED; every other coverage
                // value is left as it is.
                if (index.coverage(target)[SearchKind.LIVE] in setOf(SearchCoverage.UNKNOWN, SearchCoverage.FAILED)) {
                    index.setCoverage(target, SearchKind.LIVE, SearchCoverage.PARTIAL)
                }
                true
            }.getOrDefault(false)
            if (inserted) main.execute { if (owner == this.owner && active) indexChanged() }
        }
    }

    private fun scheduleQuery() {
        // A query that normalizes to blank schedules nothing.
        if (!active || source == null || SearchNormalizer.normalize(session.query).isBlank()) return
        // Every call restarts the 250 ms timer, so fast typing leads to one local run after the
        // last keystroke.
        localTimer?.cancel()
        state = state.copy(localLoading = true)
        localTimer = scheduler.schedule(250L) {
            localTimer = null
            runLocal()
        }
        // The remote search waits 700 ms and runs only when online, not already sent for this
        // query, the trimmed query has at least 3 characters, and the backend has native kinds.
        if (!state.offline && !remoteQueried && session.query.trim().length >= 3 && !backend?.nativeKinds.isNullOrEmpty()) {
            remoteTimer?.cancel()
            remoteTimer = scheduler.schedule(700L) {
                remoteTimer = null
                runRemote(null)
            }
        }
    }

    private fun cancelQuery() {
        // The revisions are incremented even when no job exists, so a result that is already
        // queued on `main` is dropped as well.
        localRevision += 1
        remoteRevision += 1
        localTimer?.cancel()
        localTimer = null
        remoteTimer?.cancel()
        remoteTimer = null
        if (localJob != null || remoteJob != null) diagnostics("search_cancelled=1")
        localJob?.cancel()
        localJob = null
        remoteJob?.cancel()
        remoteJob = null
    }

    private fun startSeed() {
        val target = source ?: return
        val nativeBackend = backend ?: return
        if (!canSeed() || seedJob != null) return
        backgroundSeedTimer?.cancel()
        backgroundSeedTimer = null
        val owner = owner
        state = state.copy(indexing = true, indexFailed = false)
        // The seed runs on `indexWorker`, and every progress callback from the backend asks `main`
        // for a throttled local refresh.
        seedJob = launch(indexWorker) { token ->
            val seedResult = runCatching {
                nativeBackend.seed(index, target, token) {
                    main.execute {
                        if (owner == this@SearchCoordinator.owner && active && !cancelled(token)) {
                            indexChanged()
                        }
                    }
                }
            }
            // Coverage and stats are read after the seed whether it succeeded or not; a failed
            // read becomes an empty map or null.
            val coverage = runCatching { index.coverage(target) }.getOrDefault(emptyMap())
            val stats = runCatching { index.stats(target) }.getOrNull()
            main.execute {
                if (owner != this.owner || cancelled(token)) return@execute
                seedJob = null
                state = state.copy(coverage = coverage, indexing = false, indexFailed = seedResult.isFailure)
                stats?.let { diagnostics("search_index_rows=${it.rows} search_index_bytes=${it.bytes}") }
                if (active) indexChanged()
                notifyChanged()
            }
        }
    }

    private fun indexChanged() {
        // Refreshes are merged: while a refresh or a local timer is pending, further index changes
        // add nothing, so frequent seed progress results in at most one run per 400 ms.
        if (refreshTimer != null || localTimer != null) return
        refreshTimer = scheduler.schedule(400L) {
            refreshTimer = null
            // A local search that is already running is never interrupted by a refresh; the
            // refresh is scheduled again instead.
            if (active && session.query.isNotBlank()) {
                if (localJob == null) runLocal() else indexChanged()
            }
        }
    }

    private fun runLocal() {
        val target = source ?: return
        if (!active) return
        localJob?.cancel()
        val owner = owner
        val generation = session.generation
        val revision = ++localRevision
        val query = session.query
        val kinds = state.enabled
        // Limits are captured before the worker starts, so a concurrent `more` takes effect only
        // through its own run.
        val requestedLimits = kinds.associateWith { limits[it] ?: 20 }
        state = state.copy(localLoading = true)
        notifyChanged()
        localJob = launch(localWorker) { token ->
            val started = clock()
            val outcome = runCatching {
                requestedLimits.mapValues { (kind, limit) ->
                    val documents = mutableListOf<SearchDocument>()
                    var more = false
                    // Results are fetched in pages of 20: a limit of 60 reads offsets 0, 20 and
                    // 40, and the loop stops early once a page reports no more; `more` keeps the
                    // flag of the last page read.
                    for (offset in 0 until limit step 20) {
                        // Cancellation is checked before each page, so a cancelled search stops
                        // between index calls.
                        token.throwIfCancelled()
                        val page = index.search(target, kind, query, minOf(20, limit - offset), offset, token)
                        documents += page.documents
                        more = page.hasMore
                        if (!more) break
                    }
                    SearchPage(documents, more)
                }
            }
            val coverage = runCatching { index.coverage(target) }.getOrDefault(emptyMap())
            main.execute {
                // Drop results that belong to an older binding, query or run.
                if (owner != this.owner || generation != session.generation || revision != localRevision || !active || cancelled(token)) {
                    diagnostics("search_stale_dropped=1")
                    return@execute
                }
                localJob = null
                state = state.copy(coverage = coverage, localLoading = false, localFailed = outcome.isFailure)
                if (outcome.isSuccess) { local.clear(); local.putAll(outcome.getOrThrow()) }
                diagnostics("search_local_ms=${(clock() - started).coerceAtLeast(0L)} ${SearchKind.entries.joinToString(" ") { "search_local_${it.name.lowercase()}=${local[it]?.documents?.size ?: 0}" }}")
                coverage.forEach { (kind, value) -> diagnostics("search_coverage_${kind.name.lowercase()}=${value.ordinal}") }
                publish()
            }
        }
    }

    fun more(kind: SearchKind) {
        if (kind !in state.enabled || kind !in state.more || !active) return
        // The limit grows from 20 to 40, and so on, and is capped at 100.
        limits[kind] = ((limits[kind] ?: 20) + 20).coerceAtMost(100)
        runLocal()
        // A further remote page is requested only when one is recorded and no remote job is
        // running; otherwise the current data is republished right away, and `runLocal` publishes
        // again when it finishes.
        if (!state.offline && remotePages[kind] != null && remoteJob == null) runRemote(kind) else publish()
    }

    private fun runRemote(onlyKind: SearchKind?) {
        val target = source ?: return
        val nativeBackend = backend ?: return
        if (!active || state.offline || session.query.trim().length < 3) return
        // `onlyKind` narrows the search to one kind; either way, only enabled kinds are searched.
        val kinds = (onlyKind?.let(::setOf) ?: nativeBackend.nativeKinds).intersect(state.enabled)
        if (kinds.isEmpty()) return
        remoteJob?.cancel()
        val owner = owner
        val generation = session.generation
        val revision = ++remoteRevision
        val query = session.query.trim()
        // A fresh query starts at page 0 for every kind, while `more` continues from the recorded
        // next page.
        val requests = kinds.associateWith { if (onlyKind != null) remotePages[it] ?: 0 else 0 }
        remoteQueried = true
        state = state.copy(providerLoading = true, providerFailed = false)
        notifyChanged()
        remoteJob = launch(providerWorker) { token ->
            var anyFailure = false
            for ((kind, page) in requests) {
                // Cancellation is checked between kinds; a cancelled job skips its completion
                // callback, and the code that cancelled it already cleared `remoteJob`.
                if (cancelled(token)) return@launch
                val started = clock()
                val outcome = runCatching {
                    val result = nativeBackend.remote(kind, query, page, token)
                    token.throwIfCancelled()
                    // A document of the wrong kind makes `check` throw, so the whole page counts
                    // as a failure and nothing from it is stored.
                    result.documents.forEach { check(it.kind == kind) }
                    index.upsert(target, result.documents)
                    result
                }
                anyFailure = anyFailure || outcome.isFailure
                main.execute {
                    if (owner != this.owner || generation != session.generation || revision != remoteRevision || !active || cancelled(token)) {
                        diagnostics("search_stale_dropped=1")
                        return@execute
                    }
                    outcome.getOrNull()?.let { result ->
                        val keys = result.documents.map(::resultKey)
                        val seen = remoteSeen.getOrPut(kind) { linkedSetOf() }
                        // The novelty count compares against every key seen so far for this kind,
                        // including keys already trimmed off by the 100 cap.
                        val novel = keys.count { it !in seen }
                        seen += keys
                        remote[kind] = (remote[kind].orEmpty() + result.documents).distinctBy(::resultKey).take(100)
                        // Another page is only kept when it advances and this page brought new results.
                        remotePages[kind] = result.nextPage?.takeIf { it > page && novel > 0 && page < 20 }
                    }
                    val ms = (clock() - started).coerceAtLeast(0L)
                    val count = outcome.getOrNull()?.documents?.size ?: 0
                    diagnostics("search_provider_ms=$ms search_provider_${kind.name.lowercase()}=$count")
                    publish()
                }
            }
            // This callback runs after all kinds are done and clears the loading flag once,
            // keeping any failure.
            main.execute {
                if (owner != this.owner || generation != session.generation || revision != remoteRevision || !active || cancelled(token)) {
                    return@execute
                }
                remoteJob = null
                state = state.copy(providerLoading = false, providerFailed = anyFailure)
                publish()
            }
        }
    }

    private fun publish() {
        val documents = mutableListOf<SearchDocument>()
        val expanded = mutableSetOf<SearchKind>()
        val normalizedQuery = SearchNormalizer.normalize(session.query)
        // Result groups follow the enum order of the kinds, not the order of the enabled set.
        SearchKind.entries.filter { it in state.enabled }.forEach { kind ->
            val limit = limits[kind] ?: 20
            val merged = (local[kind]?.documents.orEmpty() + remote[kind].orEmpty())
                .distinctBy(::resultKey)
                .sortedWith(
                    compareBy<SearchDocument> { document ->
                        val title = SearchNormalizer.normalize(document.title)
                        // Ranking puts a normalized title equal to the query first (0), then
                        // titles starting with it (1), then everything else (2); ties are broken
                        // by normalized title and then by provider id.
                        when { title == normalizedQuery -> 0; title.startsWith(normalizedQuery) -> 1; else -> 2 }
                    }
                        .thenBy { SearchNormalizer.normalize(it.title) }
                        .thenBy { it.providerId }
                )
            documents += merged.take(limit)
            // "More" is offered only below the 100 cap, and only when more merged documents exist
            // than are shown, the local index reported more, or a remote page remains.
            if (limit < 100 && (merged.size > limit || local[kind]?.hasMore == true || remotePages[kind] != null)) expanded += kind
        }
        state = state.copy(query = session.query, documents = documents, more = expanded)
        notifyChanged()
    }

    private class Job(
        val cancellation: LiveCancellation,
        val task: FutureTask<Unit>,
        val executor: Executor
    ) {
        fun cancel() {
            cancellation.cancel()
            // `cancel(false)` does not interrupt a task that is already running, so running work
            // stops only at its token checks; `remove` drops a task that is still queued in a
            // ThreadPoolExecutor.
            task.cancel(false)
            (executor as? ThreadPoolExecutor)?.remove(task)
        }
    }

    private fun launch(
        executor: Executor,
        action: (LiveCancellation) -> Unit
    ): Job {
        val token = LiveCancellation()
        // The token is checked when the task starts, so a job cancelled while queued never runs
        // its action.
        val task = FutureTask<Unit>({ if (!cancelled(token)) action(token) }, Unit)
        val job = Job(token, task, executor)
        executor.execute(task)
        return job
    }

    // The cancellation state is read by catching the exception from `throwIfCancelled` and turning
    // it into a boolean.
    private fun cancelled(token: LiveCancellation) = runCatching { token.throwIfCancelled() }.isFailure
}
