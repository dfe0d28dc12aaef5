/*
 * Keeps the member's favorites for the bound access and syncs them with the member backend.
 * bindAuthorization picks a FavoriteScope from the signed-in principal and the access's media, and
 * loads that scope's FavoriteCache on the local worker. Every change is kept in memory, saved
 * through the cache store on the local worker, and shown to observers on the callbacks executor.
 * toggle and remove queue a FavoriteOperation carrying the row's base revision and the kind's
 * namespace; the state worker lists every kind page by page, imports the old private live
 * favorites once, then sends the outbox in order. A conflicting answer is counted and its server
 * row kept. A failed call leaves the outbox in place and is retried through the scheduler.
 */
package biz.alvavan.universalplayer.media.favorites

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.FavoritesStore
import biz.alvavan.universalplayer.session.SessionController
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

internal class FavoritesRepository(
    private val cache: FavoriteCacheStore,
    private val privateStore: FavoritesStore,
    private val worker: ExecutorService,
    private val callbacks: Executor,
    private val scheduler: FavoriteScheduler,
    private val localWorker: ExecutorService,
) {
    private val observers = CopyOnWriteArrayList<() -> Unit>()
    private val order = KeyTieBreakComparator(FavoriteTitleComparator())
    // Guarded by this repository's monitor, like every field of a Binding.
    private var binding: Binding? = null

    val status: FavoritesStatus
        get() = synchronized(this) {
            val owner = binding ?: return FavoritesStatus()
            FavoritesStatus(
                loading = owner.state == null || owner.listing,
                syncing = owner.syncing,
                pending = owner.state?.outbox?.size ?: 0,
                offline = owner.diagnostic?.errorKind == FavoriteErrorKind.TRANSPORT_UNKNOWN,
                failed = owner.diagnostic != null,
                conflicts = owner.conflicts,
                diagnostic = owner.diagnostic,
            )
        }

    fun bindAuthorization(session: SessionController, media: MediaConfigSummary?) {
        val principal = session.playerStatePrincipal()
        val scope = if (principal == null || media == null || !media.mediaAvailable) null else runCatching {
            FavoriteScope(principal, media.accessId, media.serviceKey, media.protocol)
        }.getOrNull()
        val next = synchronized(this) {
            if (binding?.scope == scope) return
            binding?.retry?.cancel()
            scope?.let { Binding(it, HttpFavoriteRemote(session, it.principal)) }.also { binding = it }
        }
        publish()
        if (next != null) localWorker.execute { load(next) }
    }

    fun observe(observer: () -> Unit) { observers += observer }

    fun removeObserver(observer: () -> Unit) { observers -= observer }

    /** Favorites of one kind, by title and then key; favorites that are being removed are left out. */
    fun items(kind: FavoriteKind): List<FavoriteItem> = synchronized(this) {
        val state = binding?.state ?: return emptyList()
        rows(state).values.filter { it.favorite && it.item.kind == kind }.map { it.item }.sortedWith(order)
    }

    fun isFavorite(key: String): Boolean = synchronized(this) {
        binding?.state?.let { rows(it)[key]?.favorite } == true
    }

    /** Queues the opposite of the item's current state; false while nothing is bound or loaded. */
    fun toggle(item: FavoriteItem): Boolean {
        val owner = synchronized(this) {
            val owner = binding ?: return false
            val state = owner.state ?: return false
            owner.state = state.copy(outbox = queue(state, item, rows(state)[item.key]?.favorite != true))
            owner
        }
        changed(owner)
        worker.execute { run(owner) }
        return true
    }

    fun remove(key: String) {
        val row = synchronized(this) { binding?.state?.let { rows(it)[key] } }
        if (row?.favorite == true) toggle(row.item)
    }

    /** Lists every kind again and sends what waits; the conflict count starts over. */
    fun refresh() {
        val owner = synchronized(this) {
            binding?.apply { conflicts = 0; unlisted = true }
        } ?: return
        worker.execute { run(owner) }
    }

    private fun load(owner: Binding) {
        val loaded = try {
            cache.load(owner.scope)
        } catch (_: Exception) {
            // An unreadable snapshot starts the scope over; the server's list refills it.
            synchronized(this) { owner.diagnostic = FavoriteDiagnostic.local(FavoriteErrorKind.SNAPSHOT_INVALID) }
            FavoriteCache()
        }
        synchronized(this) { owner.state = loaded }
        publish()
        worker.execute { run(owner) }
    }

    private fun run(owner: Binding) {
        synchronized(this) {
            if (binding != owner || owner.state == null) return
            owner.retry?.cancel()
            owner.retry = null
            owner.syncing = true
            owner.listing = owner.unlisted
            owner.unlisted = false
        }
        publish()
        val failure = try {
            if (synchronized(this) { owner.listing }) {
                FavoriteKind.entries.forEach { list(owner, it) }
                importLegacy(owner)
                synchronized(this) { owner.listing = false }
            }
            while (send(owner)) Unit
            null
        } catch (e: FavoriteRemoteFailure) {
            e.diagnostic
        }
        synchronized(this) {
            owner.syncing = false
            if (owner.listing) owner.unlisted = true
            owner.listing = false
            if (owner.diagnostic?.endpoint != FavoriteEndpoint.LOCAL || failure != null) owner.diagnostic = failure
            owner.attempts = if (failure == null) 0 else (owner.attempts + 1).coerceAtMost(BACKOFF.size)
            if (failure != null && binding == owner) {
                owner.retry = scheduler.schedule(BACKOFF[owner.attempts - 1]) { worker.execute { run(owner) } }
            }
        }
        publish()
    }

    /** Reads every page of one kind; its rows replace the kind's rows, keeping local artwork keys. */
    private fun list(owner: Binding, kind: FavoriteKind) {
        val rows = mutableListOf<FavoriteRow>()
        var page = owner.remote.list(owner.scope, kind, null)
        rows += page.items
        while (page.nextCursor != null) {
            page = owner.remote.list(owner.scope, kind, page.nextCursor)
            rows += page.items
        }
        synchronized(this) {
            val state = owner.state ?: return
            val listed = rows.associate { it.item.key to keepArtwork(state, it) }
            owner.state = state.copy(
                rows = state.rows.filterValues { it.item.kind != kind } + listed,
                namespaces = state.namespaces + (kind to page.namespace),
                // Operations queued for another namespace, or before any was known, move to this
                // one with the listed row's revision as their base.
                outbox = state.outbox.map {
                    if (it.item.kind != kind || it.sent || it.namespace == page.namespace) it
                    else it.copy(namespace = page.namespace, baseRevision = listed[it.item.key]?.revision ?: "0")
                },
            )
        }
        changed(owner)
    }

    /** Once per scope, the private live favorites that the server does not hold yet are queued. */
    private fun importLegacy(owner: Binding) {
        if (synchronized(this) { owner.state?.importPlanned != false }) return
        val ids = privateStore.load(owner.scope.accessId, owner.scope.protocol)
        val provider = if (owner.scope.protocol == MediaProtocol.XTREAM) "xtream" else "itv"
        synchronized(this) {
            val state = owner.state ?: return
            var outbox = state.outbox
            ids.mapNotNull { runCatching { FavoriteItem(FavoriteKind.LIVE, it, provider) }.getOrNull() }
                .filter { rows(state)[it.key]?.favorite != true }
                .forEach { outbox = queue(state.copy(outbox = outbox), it, true, imported = true) }
            owner.state = state.copy(outbox = outbox, importPlanned = true, importComplete = outbox.none { it.imported })
        }
        changed(owner)
    }

    /** Sends the first queued operation; false when none is left. */
    private fun send(owner: Binding): Boolean {
        val operation = synchronized(this) {
            val state = owner.state ?: return false
            val head = state.outbox.firstOrNull() ?: return false
            head.copy(sent = true).also { owner.state = state.copy(outbox = listOf(it) + state.outbox.drop(1)) }
        }
        changed(owner)
        val ack = owner.remote.set(owner.scope, operation)
        synchronized(this) {
            val state = owner.state ?: return false
            if (ack.conflict) owner.conflicts++
            // Later changes of the same item were made on top of this one, so they now build on
            // the revision it produced.
            val outbox = state.outbox.filter { it.id != operation.id }.map {
                if (it.item.key == operation.item.key && !it.sent) it.copy(baseRevision = ack.row.revision) else it
            }
            owner.state = state.copy(
                rows = state.rows + (operation.item.key to keepArtwork(state, ack.row)),
                outbox = outbox,
                importComplete = state.importPlanned && outbox.none { it.imported },
            )
        }
        changed(owner)
        return true
    }

    /**
     * An unsent change of the same item is taken back first; a new operation is queued only when
     * the wanted state differs from what the server holds after the changes already sent.
     */
    private fun queue(state: FavoriteCache, item: FavoriteItem, desired: Boolean, imported: Boolean = false): List<FavoriteOperation> {
        val outbox = state.outbox.filterNot { it.item.key == item.key && !it.sent }
        val expected = outbox.lastOrNull { it.item.key == item.key }?.desired ?: state.rows[item.key]?.favorite ?: false
        if (expected == desired) return outbox
        return outbox + FavoriteOperation(
            id = UUID.randomUUID().toString(),
            item = item,
            desired = desired,
            baseRevision = state.rows[item.key]?.revision ?: "0",
            namespace = state.namespaces[item.kind].orEmpty(),
            imported = imported,
        )
    }

    /** Server rows with the queued operations laid over them, in queue order. */
    private fun rows(state: FavoriteCache): Map<String, FavoriteRow> {
        val rows = LinkedHashMap(state.rows)
        state.outbox.forEach { rows[it.item.key] = FavoriteRow(it.item, it.desired, rows[it.item.key]?.revision ?: it.baseRevision) }
        return rows
    }

    // The server keeps no artwork keys, so the one from the local item stays with its row.
    private fun keepArtwork(state: FavoriteCache, row: FavoriteRow): FavoriteRow {
        val artwork = rows(state)[row.item.key]?.item?.artworkKey ?: return row
        return row.copy(item = row.item.copy(artworkKey = artwork))
    }

    /** Saves the owner's latest state on the local worker and tells the observers. */
    private fun changed(owner: Binding) {
        localWorker.execute {
            val state = synchronized(this) { owner.state } ?: return@execute
            val failed = try {
                cache.save(owner.scope, state)
                false
            } catch (_: Exception) {
                true
            }
            synchronized(this) {
                if (failed) owner.diagnostic = FavoriteDiagnostic.local(FavoriteErrorKind.LOCAL_STORAGE)
                else if (owner.diagnostic?.endpoint == FavoriteEndpoint.LOCAL) owner.diagnostic = null
            }
            if (failed) publish()
        }
        publish()
    }

    private fun publish() {
        callbacks.execute { observers.forEach { it() } }
    }

    /** A plain class, so == compares identity and a rebind leaves the old owner's work stale. */
    private class Binding(val scope: FavoriteScope, val remote: FavoriteRemote) {
        var state: FavoriteCache? = null
        @Volatile var unlisted = true
        var listing = false
        var syncing = false
        var conflicts = 0
        var attempts = 0
        var diagnostic: FavoriteDiagnostic? = null
        var retry: FavoriteTask? = null
    }

    private companion object {
        // Retry delays in milliseconds, indexed by the number of failed runs in a row.
        val BACKOFF = longArrayOf(1_000L, 2_000L, 5_000L, 15_000L, 30_000L, 60_000L)
    }
}
