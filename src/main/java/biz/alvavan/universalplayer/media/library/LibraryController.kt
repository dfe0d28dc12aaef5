/*
 * Runs a media library screen from the main executor. It binds to one access and opens that
 * access's catalogue source on the worker. It then starts a LibraryCatalogueLoader whose callbacks
 * publish categories, item pages and sync progress into an immutable State, and it reads windows
 * of up to 200 items from the store on the io executor. Details, seasons, episodes and playback go
 * through the shared job helper, artwork goes through cancellable FutureTasks, and movie access is
 * gated by the optional parental control. Each background result is checked on the main executor
 * against counters such as binding, navigation, readTicket and publicationRevision, and against
 * parental action snapshots, so results from a closed binding or an abandoned screen are dropped.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.analytics.AnalyticsContent
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.parental.LiveParentalControl
import biz.alvavan.universalplayer.parental.LiveParentalDecision
import biz.alvavan.universalplayer.parental.ParentalAccountSession
import biz.alvavan.universalplayer.parental.ParentalRule
import biz.alvavan.universalplayer.parental.ParentalRuleKind
import biz.alvavan.universalplayer.session.SessionController
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.max

/**
 * All public methods and every posted callback read and write the fields without locks, so they
 * are expected to run on main. worker runs catalogue sync, provider jobs and parental membership
 * loads. io runs store reads, and both io and artworkWorker default to worker. persistence
 * defaults to running its tasks inline.
 */
internal class LibraryController(
    private val worker: ExecutorService,
    private val main: Executor,
    private val store: LibraryCatalogueStore,
    private val io: Executor = worker,
    private val artworkWorker: Executor = worker,
    private val scheduler: LibrarySyncScheduler = LibrarySyncScheduler { it() },
    private val clock: () -> Long = System::currentTimeMillis,
    private val otherAccessSync: LibraryOtherAccessSync? = null,
    private val runtime: LibraryRuntimeDiagnostics = LibraryRuntimeDiagnostics(),
    private val invalidateArtwork: () -> Unit = {},
    private val clearArtwork: () -> Unit = {},
    private val artworkBytes: () -> Long = { 0L },
    private val persistence: Executor = Executor { it.run() },
    private val diagnostics: (LibrarySyncMetrics) -> Unit = {},
    private val parentalControl: LiveParentalControl? = null,
    private val parentalScopeKey: (() -> String?)? = null,
    private val parentalAccountSession: (() -> ParentalAccountSession?)? = null,
) {
    // One screen snapshot per library kind. items holds at most 200 entries starting at absolute
    // position windowOffset inside totalItems. details, season and episodes stack up as the user
    // drills in, and back() unwinds them in reverse order.
    data class State(
        val kind: LibraryKind,
        val categories: List<LibraryCategory> = emptyList(),
        val category: LibraryCategory? = null,
        val items: List<LibraryItem> = emptyList(),
        val windowOffset: Int = 0,
        val totalItems: Int = 0,
        val focusedCategoryId: String? = null,
        val categoryScrollAnchorId: String? = null,
        val syncing: Boolean = false,
        val syncedItems: Int = 0,
        val details: LibraryDetails? = null,
        val seasons: List<LibrarySeason> = emptyList(),
        val season: LibrarySeason? = null,
        val episodes: List<LibraryEpisode> = emptyList(),
        val busy: Boolean = false,
        val failed: Boolean = false,
        val playing: Boolean = false,
        val partialEmpty: Boolean = false,
        val nativeImport: Boolean = false,
        val parentalMessage: String? = null,
    )

    // Insertion-ordered and duplicate-free, so adding the same lambda twice registers it once.
    private val observers = linkedSetOf<() -> Unit>()
    // Replaced on every real bind and nulled by close. Volatile means any thread reading it sees
    // the latest assignment.
    @Volatile private var adapter: LibraryAdapter? = null

    // Lock management is offered only while a parental control exists and the movies screen is
    // showing.
    val parentalAvailable: Boolean get() = parentalControl != null && state?.kind == LibraryKind.MOVIES

    // The handler receives a callback that it should invoke once the PIN has been validated. A
    // null handler makes every prompt a no-op.
    fun setParentalPromptHandler(handler: ((() -> Unit) -> Unit)?) { parentalPrompt = handler }
    // Returns false outside the movies screen, even when a rule exists for the id.
    fun isCategoryLocked(id: String) = parentalAvailable && parentalControl?.movieCategoryLocked(id) == true

    // Not gated by parentalAvailable, so it also answers for items outside the current screen. A
    // movie counts as locked through its own rule or through its category's rule.
    fun isMovieLocked(item: LibraryItem) = item.kind == LibraryKind.MOVIES &&
        (parentalControl?.movieLocked(item.id) == true || parentalControl?.movieCategoryLocked(item.categoryId) == true)

    fun isMovieDirectlyLocked(item: LibraryItem) = item.kind == LibraryKind.MOVIES && parentalControl?.movieLocked(item.id) == true

    // A snapshot of everything a pending parental prompt depends on. Because it is a data class,
    // valid() compares every field. Navigating, rebinding, changing focus or category, opening
    // another item, or an authorization epoch change makes an older snapshot unequal, so its
    // callback does nothing.
    private data class ParentalAction(
        val binding: Long,
        val navigation: Long,
        val interaction: Long,
        val epoch: Long,
        val scope: String?,
        val source: LibrarySource?,
        val account: ParentalAccountSession?,
        val kind: LibraryKind?,
        val category: String?,
        val focus: String?,
        val item: String?,
    )

    // Without a parental control this is always true. With one, the bound scope must be non-null
    // and must match the control's scope and the optional scope provider. When an account provider
    // exists, the bound account must be non-null and equal to its current value.
    private fun parentalCurrent() =
        parentalControl?.let {
            boundParentalScope != null &&
                it.scopeKey() == boundParentalScope &&
                (parentalScopeKey == null || parentalScopeKey() == boundParentalScope) &&
                (parentalAccountSession == null || boundParentalAccount != null && parentalAccountSession() == boundParentalAccount)
        } ?: true

    // The epoch falls back to 0 when no parental control is configured.
    private fun parentalAction() = ParentalAction(
        binding, navigation, parentalInteraction, parentalControl?.authorizationEpoch() ?: 0L,
        boundParentalScope, source, boundParentalAccount, state?.kind, state?.category?.id,
        state?.focusedCategoryId, state?.details?.item?.id,
    )

    private fun valid(action: ParentalAction) = parentalCurrent() && action == parentalAction()

    // When the parental binding is stale, this reports Unavailable. Without a control it reports
    // Allowed. Otherwise the control decides.
    private fun movieCategoryPermission(id: String) = when {
        !parentalCurrent() -> LiveParentalDecision.Unavailable
        else -> parentalControl?.movieCategoryDecision(id) ?: LiveParentalDecision.Allowed
    }

    private fun moviePermission(item: LibraryItem) = when {
        !parentalCurrent() -> LiveParentalDecision.Unavailable
        else -> parentalControl?.movieDecision(item.id, item.categoryId) ?: LiveParentalDecision.Allowed
    }

    // Locked and SourceChanged share the PIN text, MembershipRequired shows a waiting text, and
    // every other decision gets the retry text.
    private fun permissionMessage(decision: LiveParentalDecision) = when (decision) {
        is LiveParentalDecision.Allowed -> null
        is LiveParentalDecision.Locked, LiveParentalDecision.SourceChanged -> "Contenu Films verrouillé. Validez avec le PIN."
        is LiveParentalDecision.MembershipRequired -> "Vérification de la protection du film…"
        else -> "Protection du film indisponible. Réessayez."
    }

    // Revokes only per-movie temporary grants, so a category grant survives while the user stays
    // in the same category.
    private fun leaveMovieGrant() = parentalControl?.revokeTemporaryGrants(setOf(ParentalRuleKind.MOVIE))
    // Bumps parentalInteraction so every pending ParentalAction snapshot stops matching. It then
    // drops any membership load and revokes both category and movie grants.
    private fun leaveMovieCategory() {
        parentalInteraction++
        parentalToken?.cancel(); parentalToken = null; parentalRetry = null
        parentalControl?.revokeTemporaryGrants(setOf(ParentalRuleKind.MOVIE_CATEGORY, ParentalRuleKind.MOVIE))
    }

    // Non-movie screens and screens without a selected category always report true.
    fun getCategoryContentAllowed(): Boolean {
        val current = state
        if (current?.kind != LibraryKind.MOVIES) return true
        val category = current.category ?: return true
        return movieCategoryPermission(category.id) is LiveParentalDecision.Allowed
    }

    // Returns true when the caller must stop. It returns false when the decision is Allowed or no
    // control exists, and in that case the message is left alone. Only Locked and SourceChanged
    // open a PIN prompt. Other decisions just show their message, and the caller has to retry
    // later. For example, a Locked decision shows the PIN text, and a later PIN success grants the
    // decision's rules, clears the message and runs the continuation.
    private fun requestPermission(decision: LiveParentalDecision, continuation: () -> Unit): Boolean {
        if (decision is LiveParentalDecision.Allowed) return false
        val control = parentalControl ?: return false
        val action = parentalAction(); val fallback = permissionMessage(decision); state = state?.copy(parentalMessage = fallback)
        if (decision is LiveParentalDecision.Locked || decision is LiveParentalDecision.SourceChanged) {
            // Guards against the handler calling the callback more than once.
            var fired = false
            parentalPrompt?.invoke {
                // A PIN entered after the user has moved away is ignored, because the snapshot no
                // longer equals the live state.
                if (!fired && valid(action)) {
                    fired = true
                    when (decision) { is LiveParentalDecision.Locked -> control.grantAfterPin(decision.rules); else -> control.confirmSourceAfterPin() }
                    state = state?.copy(parentalMessage = null); continuation()
                }
            }
        }
        notifyChanged(); return true
    }

    // The id must belong to a movie category in the current list. The current lock state is passed
    // in so the rule flips.
    fun requestToggleCategoryLock(id: String) {
        if (!parentalAvailable || state?.categories?.any { it.id == id && it.kind == LibraryKind.MOVIES } != true) return
        requestRuleChange(ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, id), parentalControl!!.movieCategoryLocked(id))
    }

    fun requestToggleMovieLock(item: LibraryItem) {
        if (!parentalAvailable || item.kind != LibraryKind.MOVIES) return
        // Returns unless the item is the open details item or appears in the current window. The
        // `!= false` treats a missing state as "not found".
        if (state?.details?.item?.id != item.id && state?.items?.none { it.id == item.id } != false) return
        requestRuleChange(ParentalRule(ParentalRuleKind.MOVIE, item.id), parentalControl!!.movieLocked(item.id))
    }

    // Inverts the lock only after a PIN success whose snapshot is still valid, then re-evaluates
    // what is on screen.
    private fun requestRuleChange(rule: ParentalRule, locked: Boolean) {
        val action = parentalAction(); var fired = false
        parentalPrompt?.invoke { if (!fired && valid(action)) { fired = true; parentalControl?.setRuleAfterPin(rule, !locked); refreshParentalState() } }
    }

    // Re-checks the open movie, or the selected category when no details are open. When access is
    // now denied, it stops playback and any running job and shows the matching message. Otherwise
    // it clears the message.
    fun refreshParentalState() {
        val current = state
        if (current == null || parentalControl == null || current.kind != LibraryKind.MOVIES) return
        val decision = current.details?.item?.let(::moviePermission)
            ?: current.category?.let { movieCategoryPermission(it.id) }
        if (decision != null && decision !is LiveParentalDecision.Allowed) {
            // Foreground work is cancelled only when something is playing or a job is in flight.
            if (current.playing || jobToken != null) cancelForeground()
            playback = null; playbackStatus = MediaPlaybackStatus.IDLE
            state = current.copy(busy = false, playing = false, parentalMessage = permissionMessage(decision))
        } else state = current.copy(parentalMessage = null)
        notifyChanged()
    }

    // Drops all temporary grants. The refresh that follows then re-locks whatever protected
    // content is visible.
    fun suspendParentalSession() {
        parentalInteraction++
        parentalToken?.cancel(); parentalToken = null; parentalRetry = null
        parentalControl?.resetTemporary(); refreshParentalState()
    }

    // MembershipRequired means the movie's category membership must be known before a decision can
    // be made. The membership is loaded on the worker, recorded into the control for the bound
    // scope, and then the continuation runs. Returns true whenever the caller must wait or is
    // denied.
    private fun guardMovie(item: LibraryItem, continuation: () -> Unit): Boolean {
        val decision = moviePermission(item)
        if (decision !is LiveParentalDecision.MembershipRequired) return requestPermission(decision, continuation)
        val source = this.source ?: return requestPermission(LiveParentalDecision.Unavailable, continuation)
        val category = decision.categoryIds
        val adapter = this.adapter ?: return requestPermission(LiveParentalDecision.Unavailable, continuation)
        // Cancelling and replacing the token means only the newest membership load can apply its
        // result.
        parentalToken?.cancel(); val token = LiveCancellation(); parentalToken = token; val action = parentalAction()
        // parentalRetry lets retry() re-run the continuation, for example playMovie, which guards
        // again, as long as the snapshot still holds.
        parentalRetry = { if (valid(action)) continuation() }; val fallback = permissionMessage(decision); state = state?.copy(parentalMessage = fallback); notifyChanged()
        worker.execute {
            val result = runCatching { MovieParentalMembership.load(LibraryRecordCache(store, source, adapter), category, clock(), token) }
            main.execute {
                // Drops the result when a newer load, a cancellation or any change to the snapshot
                // happened meanwhile.
                if (parentalToken !== token || !valid(action)) return@execute
                parentalToken = null
                if (result.isSuccess) {
                    result.getOrThrow().forEach { (categoryId, items) -> parentalControl?.recordMovieMembership(categoryId, items, boundParentalScope) }
                    state = state?.copy(parentalMessage = null); parentalRetry = null; continuation()
                } else if (result.exceptionOrNull() != null) state = state?.copy(parentalMessage = permissionMessage(LiveParentalDecision.Unavailable))
                notifyChanged()
            }
        }; return true
    }

    // Holds the most recent bind made while dormant. prepareForSearch replays it, and later binds
    // overwrite earlier ones.
    private var deferredBind: (() -> Unit)? = null
    private var deferredAccessId: Long? = null
    // Set by clearMediaCache and cleared only by prepareForSearch. While set, bind is deferred and
    // artwork requests are refused.
    private var cacheDormant = false
    private var cacheClearing = false
    // The identity string passed to bind. It takes part in the no-op check and is handed to
    // store.prepareSource as the expected fingerprint.
    private var fingerprint: String = ""
    @Volatile private var enabled: Set<LibraryKind> = emptySet()

    // Combines the source's access id, protocol, fingerprint and epoch, so artwork caches keyed by
    // it separate accesses and source generations. It yields an empty namespace when no source is
    // open.
    val artworkNamespace: String get() {
        val current = source
        return current?.let { "${it.accessId}:${it.protocol}:${it.fingerprint}:${it.epoch}" } ?: ""
    }

    // While dormant, the deferred access id also counts as bound, so callers treat a pending
    // rebind as the current access.
    fun isBoundToAccess(id: Long?) = id != null && (id == accessId || cacheDormant && id == deferredAccessId)

    fun observe(observer: () -> Unit) {
        observers += observer
    }

    fun removeObserver(observer: () -> Unit) {
        observers -= observer
    }

    // The foreground counts as busy when the caller says so, when the session is busy or when
    // nobody is logged in. Media is remembered only for the selected access and only when the
    // session is idle.
    fun updateAuthorization(member: SessionController.UiState, foregroundBusy: Boolean) {
        this.foregroundBusy = foregroundBusy || member.busy || !member.loggedIn
        authorizedSelection = member.selectedAccess?.accessId
        otherAccessSync?.updateAuthorization(member)
        member.media?.takeIf { !member.busy && it.accessId == authorizedSelection }?.let { otherAccessSync?.remember(it) }
        updateOtherAccessPriority()
    }

    // Falls back to the selected access when nothing is bound. Other accesses may sync only while
    // nothing is busy, syncing, running a job or playing in the foreground.
    private fun updateOtherAccessPriority() {
        otherAccessSync?.setActive(
            accessId ?: authorizedSelection,
            !foregroundBusy && !syncRunning && jobToken == null && state?.playing != true,
        )
    }

    // Makes this controller serve one access. A repeat call with identical arguments returns
    // early. Any difference tears everything down and reopens the source.
    fun bind(
        id: Long,
        protocol: MediaProtocol,
        identity: String,
        kinds: Set<LibraryKind>,
        connectionIdentity: Any? = null,
        connection: () -> LibraryAdapter,
    ) {
        // While dormant, the call is stored as a closure. The latest call wins and runs once
        // prepareForSearch wakes the controller.
        if (cacheDormant) {
            deferredAccessId = id
            deferredBind = { bind(id, protocol, identity, kinds, connectionIdentity, connection) }
            return
        }
        val parentalScope = parentalScopeKey?.invoke() ?: parentalControl?.scopeKey()
        val parentalAccount = parentalAccountSession?.invoke()
        // The connection identity is compared by reference. The parental scope and account take
        // part too, so a changed profile forces a full rebind even when the access is the same.
        if (accessId == id && activeProtocol == protocol && fingerprint == identity && enabled == kinds &&
            adapter != null && boundConnection === connectionIdentity &&
            boundParentalScope == parentalScope && boundParentalAccount == parentalAccount
        ) return
        // close() bumps binding first, so every callback still queued from the previous binding is
        // ignored. Background sync for the new id is switched off until updateOtherAccessPriority
        // allows it.
        close(); accessId = id; activeProtocol = protocol; fingerprint = identity; enabled = kinds; boundParentalScope = parentalScope; boundParentalAccount = parentalAccount; otherAccessSync?.setActive(id, false); boundConnection = connectionIdentity; adapter = connection()
        prepareSource()
    }

    var accessId: Long? = null
        private set
    private var activeProtocol: MediaProtocol? = null
    // Volatile so that reads from other threads see the source opened by prepareSource or cleared
    // by close.
    @Volatile private var source: LibrarySource? = null
    private var sync: LibraryCatalogueLoader? = null
    // Incremented only by close. Background callbacks compare a captured copy against it to detect
    // a rebind.
    private var binding = 0L
    // Incremented per store read, so only the newest refreshLocal result is applied.
    private var readTicket = 0L
    // queryPending and queryAgain coalesce refreshes. While a read is in flight, further requests
    // only set queryAgain, and one more read runs when the current one lands.
    private var queryPending = false
    private var queryAgain = false
    // Incremented by cancelForeground. Results captured under an older value belong to a screen
    // the user has left.
    private var navigation = 0L
    private var jobToken: LiveCancellation? = null
    private var parentalToken: LiveCancellation? = null
    private var parentalPrompt: ((() -> Unit) -> Unit)? = null
    private var parentalRetry: (() -> Unit)? = null
    private var parentalInteraction = 0L
    // The window start the UI last asked for. refreshLocal applies a read only if this is
    // unchanged when the read returns.
    private var requestedWindowOffset = 0
    // Set by job to the closure that repeats the last foreground operation. retry() uses it, and
    // cancelForeground and back clear it.
    private var retryAction: (() -> Unit)? = null
    // Set when the store cannot open the source. retry() then reopens it instead of refreshing.
    private var storageFailed = false
    private var boundConnection: Any? = null
    private var boundParentalScope: String? = null
    private var boundParentalAccount: ParentalAccountSession? = null
    // awaitingGrid and gridStarted time the interval from opening a grid to reportGridVisible,
    // which emits the event once per arming.
    private var awaitingGrid = false
    private var gridStarted = 0L
    private var posterJobs = 0L
    // Kinds for which sync.start has already been called in this binding, so each kind starts at
    // most once.
    private val startedKinds = mutableSetOf<LibraryKind>()
    private var foregroundBusy = false
    private var authorizedSelection: Long? = null
    // The category id and the absolute item count the provider has published up to, which is
    // offset plus the batch size. refreshLocal keeps the provider's items until the store reports
    // at least that many.
    private var pendingPublication: Pair<String, Int>? = null
    // Incremented by every loader publication and by close. A store read queued before the
    // increment is treated as outdated and re-run.
    private var publicationRevision = 0L

    var playbackStatus = MediaPlaybackStatus.IDLE
        private set
    var syncMetrics = LibrarySyncMetrics()
        private set
    var providerMetrics = LibraryProviderMetrics()
        private set
    var playback: PlaybackSource? = null
        private set
    var state: State? = null
        private set

    // Handles of artwork tasks not yet finished, cancelled all at once by close.
    private val artTasks = mutableSetOf<LibraryArtworkTask>()

    // Opens the store source on the worker, then builds and starts the catalogue loader on main.
    // Without an access id, protocol or adapter it does nothing. Its loader callbacks hop to main
    // and check the captured binding ticket before touching state.
    private fun prepareSource() {
        val id = accessId ?: return
        val protocolValue = activeProtocol ?: return
        val engine = adapter ?: return
        val expected = fingerprint
        val ticket = binding
        storageFailed = false
        state = state?.copy(busy = true, failed = false)
        notifyChanged()
        worker.execute {
            // Any store exception becomes a null source, which is handled as a storage failure
            // below.
            val opened = runCatching { store.prepareSource(id, protocolValue, expected) }.getOrNull()
            main.execute {
                // A close or rebind during the open discards the result.
                if (ticket != binding) return@execute
                source = opened
                if (opened == null) {
                    // retry() sees this flag and calls prepareSource again.
                    storageFailed = true
                    state = state?.copy(failed = true, busy = false)
                    notifyChanged()
                    return@execute
                }
                state?.kind?.let { runtime.emit(LibraryRuntimeDiagnostics.Event.LIBRARY_OPEN, opened, kind = it) }
                // The three callbacks handle category lists, item batches and progress, in that
                // order.
                val started = LibraryCatalogueLoader(
                    LibraryRecordCache(store, opened, engine),
                    worker, scheduler, clock, runtime,
                    persistence,
                    { kind, cats ->
                        main.execute {
                            // Categories are applied only for the kind currently on screen. Lists
                            // for other kinds reach those screens through refreshLocal when they
                            // are opened.
                            if (ticket == binding && state?.kind == kind) {
                                publicationRevision++
                                val current = state!!
                                // Keeps the current selection when the new list still has it,
                                // otherwise falls back to the first category. An existing focus is
                                // kept as it is.
                                val selected = cats.firstOrNull { it.id == current.category?.id } ?: cats.firstOrNull()
                                val focused = current.focusedCategoryId ?: selected?.id
                                state = current.copy(
                                    categories = cats,
                                    category = selected,
                                    focusedCategoryId = focused,
                                )
                                notifyChanged()
                            }
                        }
                    },
                    { category, imported, offset ->
                        val completedAt = clock()
                        main.execute {
                            val current = state
                            if (ticket != binding || current == null || current.kind != category.kind) return@execute
                            // Batches for another category, or arriving while details are open,
                            // are ignored. refreshLocal picks them up from the store later.
                            if (current.category?.id != category.id || current.details != null) return@execute
                            publicationRevision++
                            val effectiveTotal = maxOf(current.totalItems, offset + imported.size)
                            pendingPublication = category.id to (offset + imported.size)
                            // When both the batch and the window start at 0, new items go in
                            // front, duplicates by id are dropped and the list is cut to 200.
                            // Otherwise only batch items whose absolute index falls inside
                            // [windowOffset, windowOffset+200) are appended. For example, with
                            // windowOffset 0, a batch at offset 200 adds nothing.
                            val window = if (offset == 0 && current.windowOffset == 0)
                                (imported + current.items).distinctBy { it.id }.take(200)
                            else (current.items + imported.filterIndexed { index, _ ->
                                val absolute = offset + index
                                absolute in current.windowOffset until (current.windowOffset + 200)
                            }).distinctBy { it.id }.take(200)
                            state = current.copy(
                                items = window,
                                totalItems = effectiveTotal,
                                syncing = true,
                                busy = false,
                                failed = false,
                                nativeImport = engine is LibraryNativeCatalogueAdapter,
                            )
                            runtime.emit(LibraryRuntimeDiagnostics.Event.PROVIDER_UI_PUBLISH, opened, category, metrics = mapOf(
                                "items" to window.size.toLong(),
                                "publish_ms" to max(clock() - completedAt, 0L),
                            ))
                            notifyChanged()
                        }
                    },
                    { running, metrics ->
                        main.execute {
                            if (ticket != binding) return@execute
                            syncRunning = running
                            // cacheRenderMillis is measured by refreshLocal, not by the loader, so
                            // the previous value is carried over.
                            syncMetrics = metrics.copy(cacheRenderMillis = syncMetrics.cacheRenderMillis)
                            providerMetrics = engine.metrics()
                            diagnostics(syncMetrics)
                            if (!running) {
                                // Reports the end of the foreground sync to the other-access sync,
                                // together with whether any category failed.
                                otherAccessSync?.foregroundCompleted(id, metrics.failedCategories > 0)
                            }
                            updateOtherAccessPriority()
                            // Reads back what the loader has persisted, so the screen reflects the
                            // store.
                            refreshLocal()
                        }
                    },
                )
                // Only the kind on screen is started now. open() starts other kinds the first time
                // they are shown.
                state?.kind?.let {
                    startedKinds += it
                    syncRunning = true
                    started.prioritize(it, state?.category?.id)
                    started.start(setOf(it))
                }
                sync = started
                refreshLocal()
            }
        }
    }

    // Switches the screen to another library kind. It keeps the current screen's state for later
    // return and starts or prioritizes that kind's sync.
    fun open(kind: LibraryKind) {
        // Requests made while the cache is being cleared are ignored.
        if (cacheClearing) return
        // Must run before the enabled check. While dormant, close has emptied enabled, and only
        // the replayed bind restores it.
        prepareForSearch()
        if (kind !in enabled || state?.kind == kind) return
        leaveMovieCategory()
        // The current screen is kept with busy and playing cleared, so returning to it never shows
        // a stale spinner or a player.
        state?.let { screens[it.kind] = it.copy(busy = false, playing = false) }
        cancelForeground()
        playback = null
        playbackStatus = MediaPlaybackStatus.IDLE
        // A brand-new screen starts busy, unless storage already failed, in which case it starts
        // failed.
        state = screens[kind] ?: State(kind = kind, busy = !storageFailed, failed = storageFailed)
        gridStarted = clock()
        awaitingGrid = true
        source?.let { runtime.emit(LibraryRuntimeDiagnostics.Event.LIBRARY_OPEN, it, kind = kind) }
        requestedWindowOffset = state!!.windowOffset
        // add() returns true only the first time, so a kind's sync is started at most once per
        // binding.
        if (sync != null && startedKinds.add(kind)) {
            syncRunning = true
            sync?.start(setOf(kind))
        }
        sync?.pause(false)
        sync?.prioritize(kind, state?.category?.id)
        notifyChanged()
        refreshLocal()
    }

    private var syncRunning = false

    private val screens = mutableMapOf<LibraryKind, State>()

    // Wakes a dormant controller and replays the deferred bind, if there is one. It does nothing
    // while a clear is in progress.
    fun prepareForSearch() {
        if (cacheClearing || !cacheDormant) return
        cacheDormant = false; val pending = deferredBind; deferredBind = null; deferredAccessId = null; pending?.invoke()
    }

    // Moves the highlight without loading the category. A change of focus invalidates pending
    // parental prompts and membership loads, and clears the parental message. Refocusing the same
    // category keeps the message.
    fun focusCategory(id: String, firstVisibleId: String? = null) {
        val current = state ?: return
        if (current.categories.none { it.id == id }) return
        if (current.focusedCategoryId != id) { parentalInteraction++; parentalToken?.cancel(); parentalToken = null; parentalRetry = null }
        state = current.copy(focusedCategoryId = id, categoryScrollAnchorId = firstVisibleId ?: current.categoryScrollAnchorId, parentalMessage = if (current.focusedCategoryId == id) current.parentalMessage else null)
    }

    // The category must match the screen's kind and be in the current list. Moving to another
    // category revokes category grants, while reselecting the same one revokes only movie grants.
    // A locked movie category is activated only after the PIN.
    fun selectCategory(category: LibraryCategory) {
        val current = state ?: return
        if (current.kind != category.kind || current.categories.none { it.id == category.id }) return
        if (current.category?.id != category.id) leaveMovieCategory() else leaveMovieGrant()
        if (category.kind == LibraryKind.MOVIES && requestPermission(movieCategoryPermission(category.id)) { activateCategory(category) }) return
        activateCategory(category)
    }

    // Resets the window, details and any running foreground work for the new category, then asks
    // the loader to prioritize it with the extra flag set.
    private fun activateCategory(category: LibraryCategory) {
        val current = state ?: return
        cancelForeground(); gridStarted = clock(); awaitingGrid = true
        requestedWindowOffset = 0
        state = current.copy(
            category = category,
            items = emptyList(),
            windowOffset = 0,
            totalItems = 0,
            focusedCategoryId = category.id,
            details = null,
            seasons = emptyList(),
            season = null,
            episodes = emptyList(),
            busy = true,
            failed = false,
            playing = false,
            parentalMessage = null,
        )
        sync?.pause(false)
        sync?.prioritize(category.kind, category.id, true)
        notifyChanged()
        refreshLocal()
    }

    // Called while scrolling. The loader is always told the position, but a new store read is made
    // only when the window start changes or the window is empty.
    fun requestWindow(position: Int) {
        val current = state ?: return
        if (position !in 0 until current.totalItems || current.details != null) return
        current.category?.let { sync?.browse(it, position, current.totalItems) }
        // The window starts 50 before the position's hundred. For example, 437 gives 400 − 50 =
        // 350, so the 200-item window covers 350..549. Positions below 100 give 0.
        val offset = max(position / 100 * 100 - 50, 0)
        if (offset != requestedWindowOffset || current.items.isEmpty()) {
            requestedWindowOffset = offset; refreshLocal()
        }
    }

    // Calls ready with the item's absolute position in the current category, or null when it is
    // not found or the read fails. Nothing is called if the binding, navigation or category
    // changed meanwhile.
    fun locateItem(itemId: String, ready: (Int?) -> Unit) {
        val current = source ?: return
        val content = state ?: return
        val category = content.category ?: return
        val owner = binding
        val nav = navigation
        io.execute {
            val position = runCatching { store.positionOf(current, content.kind, category.id, itemId) }.getOrNull()
            main.execute {
                if (!this.current(owner, nav) || state?.category?.id != category.id) return@execute
                ready(position)
            }
        }
    }

    // Reads categories and the requested window from the store on io, then applies the read on
    // main only if nothing it depends on changed. Otherwise the read is repeated.
    private fun refreshLocal() {
        val current = source ?: return
        val content = state ?: return
        // A read is already in flight, so this only marks that another one is needed.
        if (queryPending) { queryAgain = true; return }
        queryPending = true; queryAgain = false
        val owner = binding
        val nav = navigation
        val ticket = ++readTicket
        val requestedOffset = requestedWindowOffset
        val queuedRevision = publicationRevision
        io.execute {
            val queriedAt = clock()
            val loaded = runCatching {
                val cats = store.categories(current, content.kind)
                val focused = cats.firstOrNull { it.id == content.category?.id } ?: cats.firstOrNull()
                // A request for offset 0 skips the count query. Other offsets are clamped to the
                // last item. For example, a request for 350 with only 300 items yields 299.
                val offset = if (requestedOffset == 0) 0 else {
                    val total = if (focused == null) 0 else store.count(current, content.kind, focused.id)
                    requestedOffset.coerceAtMost((total - 1).coerceAtLeast(0))
                }
                // Without any category the result is an empty window.
                val data = focused?.let { store.window(current, content.kind, it.id, offset, 200) } ?: LibraryWindow(emptyList(), 0, 0)
                runtime.emit(LibraryRuntimeDiagnostics.Event.PAGE_UI_READ, current, focused, content.kind, mapOf(
                    "items" to data.items.size.toLong(),
                    "total" to data.total.toLong(),
                    "categories" to cats.size.toLong(),
                    "ui_query_ms" to max(clock() - queriedAt, 0L),
                ))
                Triple(cats, focused, data)
            }
            main.execute {
                // Results from an earlier binding or from a superseded read are dropped.
                if (owner != binding || ticket != readTicket) return@execute
                queryPending = false
                val live = state
                // Applies the result only when the navigation, kind, requested offset and
                // publication revision are all unchanged since it was queued. Otherwise the rerun
                // below fetches fresh data.
                if (nav == navigation && live != null && live.kind == content.kind &&
                    requestedOffset == requestedWindowOffset && queuedRevision == publicationRevision
                ) {
                    loaded.onSuccess { (cats, focused, data) ->
                        val pendingUpdate = pendingPublication
                        // Keep the items published by the provider until the store has caught up with them.
                        if (pendingUpdate != null && pendingUpdate.first == live.category?.id &&
                            (focused?.id != pendingUpdate.first || data.total < pendingUpdate.second)
                        ) {
                            // The store is still behind the provider's published items, so those
                            // items stay on screen and only the sync flags are updated.
                            state = live.copy(
                                syncing = syncRunning,
                                failed = if (live.details == null && !live.playing) !syncRunning && sync?.activeFailed() == true else live.failed,
                            )
                            return@onSuccess
                        }
                        // The store has caught up with this category, so the pending publication
                        // is cleared.
                        if (pendingUpdate?.first == focused?.id) pendingPublication = null
                        // An empty result never replaces a category list that is already showing.
                        if (cats.isNotEmpty() || live.categories.isEmpty()) {
                            // Keeps the user's focus when that category still exists, otherwise
                            // focuses the loaded category.
                            val focus = (live.focusedCategoryId?.takeIf { wanted ->
                                cats.any { it.id == wanted }
                            }) ?: focused?.id
                             // When details or playback are open, busy and failed stay under the
                             // job's control. Otherwise the grid is busy only while empty and
                             // syncing, and failed only when sync has stopped with an active
                             // failure.
                             state = live.copy(
                                 categories = cats,
                                 category = focused,
                                 items = data.items,
                                 windowOffset = data.offset,
                                 totalItems = data.total,
                                 focusedCategoryId = focus,
                                 syncing = syncRunning,
                                 syncedItems = data.total,
                                 busy = if (live.details == null && !live.playing) data.total == 0 && syncRunning else live.busy,
                                 failed = if (live.details == null && !live.playing) !syncRunning && sync?.activeFailed() == true else live.failed,
                                 partialEmpty = data.total == 0 && sync?.canContinueEmpty() == true,
                                 nativeImport = adapter is LibraryNativeCatalogueAdapter,
                             )
                            syncMetrics = syncMetrics.copy(cacheRenderMillis = max(clock() - queriedAt, 0L))
                            // Keeps the loader working on the category shown in the grid.
                            if (live.details == null && !live.playing) focused?.let { sync?.prioritize(it.kind, it.id) }
                        }
                    }
                    // A store exception marks the screen failed and ends the busy state.
                    if (loaded.isFailure) state = live.copy(failed = true, busy = false)
                    notifyChanged()
                }
                // Runs another read when one was requested during this read, the user navigated
                // meanwhile, or the requested offset or publication revision changed.
                if (queryAgain || nav != navigation || requestedOffset != requestedWindowOffset || queuedRevision != publicationRevision) refreshLocal()
            }
        }
    }

    // Emits the first-grid timing once per open or category activation, and only after the
    // matching category shows items.
    fun reportGridVisible(categoryId: String) {
        val current = source ?: return
        val content = state ?: return
        if (!awaitingGrid || content.category?.id != categoryId || content.items.isEmpty()) return
        awaitingGrid = false
        runtime.emit(LibraryRuntimeDiagnostics.Event.FIRST_GRID_VISIBLE, current, content.category, metrics = mapOf(
            "items" to content.items.size.toLong(),
            "first_grid_ms" to max(clock() - gridStarted, 0L),
            "poster_jobs" to posterJobs,
        ))
    }

    // Adds the artwork byte count to the store's statistics. It delivers null when either source
    // throws.
    fun mediaCacheStats(ready: (LibraryMediaCacheStats?) -> Unit) {
        io.execute {
            val stats = runCatching { store.mediaCacheStats().copy(artworkBytes = artworkBytes()) }.getOrNull()
            main.execute { ready(stats) }
        }
    }

    // A second call during a clear is answered false at once. Otherwise the binding is closed, the
    // controller goes dormant until prepareForSearch, and ready reports whether both the store
    // clear and the artwork clear succeeded.
    fun clearMediaCache(ready: (Boolean) -> Unit) {
        if (cacheClearing) { ready(false); return }
        cacheClearing = true; cacheDormant = true; deferredBind = null; deferredAccessId = null; close(); invalidateArtwork(); notifyChanged()
        worker.execute {
            val cleared = runCatching { store.clearMediaCache(); clearArtwork() }.isSuccess
            main.execute { cacheClearing = false; ready(cleared); notifyChanged() }
        }
    }

    // Opens the details of an item, switching kind first if needed. The item's cached details are
    // shown right away, and the provider is asked only when the store has nothing.
    fun select(item: LibraryItem) {
        if (state?.kind != item.kind) open(item.kind)
        // open() refuses kinds that are not enabled, so the selection is abandoned.
        if (state?.kind != item.kind) return
        // For movies, leaving the category in context revokes category grants too. Staying in it
        // revokes only the movie grant.
        if (item.kind == LibraryKind.MOVIES) if ((state?.details?.item?.categoryId ?: state?.category?.id) != item.categoryId) leaveMovieCategory() else leaveMovieGrant()
        sync?.pause(true); cancelForeground(); val nav = navigation; val owner = binding; val current = source ?: return
        // The item's own metadata is shown at once while the full details load.
        state = state!!.copy(details = LibraryDetails(item, item.metadata), seasons = emptyList(), season = null, episodes = emptyList(), busy = true, failed = false, playing = false, parentalMessage = null); notifyChanged()
        io.execute {
            // Non-series items get an empty season list, so a cache hit needs only stored details.
            val cached = runCatching { store.details(current, item) to if (item.kind == LibraryKind.SERIES) store.seasons(current, item) else emptyList() }.getOrNull(); main.execute { if (!this.current(owner, nav)) return@execute
                if (cached?.first != null && cached.second != null) { state = state!!.copy(details = cached.first, seasons = cached.second!!, busy = false); notifyChanged(); return@execute }
                loadDetails(item) }
        }
    }

    // Runs through job, so it is cancellable, marks busy and failed, and retries by calling
    // itself. It restores the provider's item, loads details and records their artwork. For series
    // it also loads seasons and stores the restore data captured by a restorable adapter.
    private fun loadDetails(item: LibraryItem): Unit = job({ loadDetails(item) }, { cache, token ->
        val actual = cache.restoreItem(item)
        val details = cache.adapter.loadDetails(actual, token); val records = cache.itemRecords(listOf(actual)).toMutableMap()
        cache.artwork(details.metadata, records); cache.store.saveDetails(cache.source, details, records, clock())
        val seasons = if (item.kind == LibraryKind.SERIES) cache.adapter.loadSeasons(actual, token) else emptyList()
        if (item.kind == LibraryKind.SERIES) cache.store.saveSeasons(cache.source, item, seasons, buildMap {
            (cache.adapter as? LibraryRestorableAdapter)?.let { engine -> seasons.forEach { put(cache.seasonKey(item, it), engine.captureSeason(actual, it)) } }
        }, clock()); details to seasons }) { (details, seasons) ->
        state = state!!.copy(details = details, seasons = seasons)
    }

    // Shows the season at once, then fills its episodes from the store or, when none are stored,
    // from the provider.
    fun selectSeason(season: LibrarySeason) {
        val item = state?.details?.item ?: return; cancelForeground(); val nav = navigation; val owner = binding; val current = source ?: return
        state = state!!.copy(season = season, episodes = emptyList(), busy = true, failed = false); notifyChanged()
        io.execute {
            val cached = runCatching { store.episodes(current, item, season) }.getOrNull(); main.execute { if (!this.current(owner, nav)) return@execute
                if (cached != null) { state = state!!.copy(episodes = cached, busy = false); notifyChanged(); return@execute }
                loadEpisodes(item, season) }
        }
    }

    // Needs the seasons stored by loadDetails to restore the provider's season. When they are
    // missing, LibraryStorageFailure makes the job fail.
    private fun loadEpisodes(item: LibraryItem, season: LibrarySeason): Unit = job({ loadEpisodes(item, season) }, { cache, token ->
        val actual = cache.restoreItem(item); val storedSeasons = cache.store.seasons(cache.source, item) ?: throw LibraryStorageFailure()
        val actualSeason = cache.restoreSeasons(actual, storedSeasons).firstOrNull { it.id == season.id } ?: throw LibraryStorageFailure()
        cache.adapter.loadEpisodes(actual, actualSeason, token).also { episodes ->
            cache.store.saveEpisodes(cache.source, item, season, episodes, buildMap {
                (cache.adapter as? LibraryRestorableAdapter)?.let { engine -> episodes.forEach {
                    put(cache.episodeKey(item, season, it), engine.captureEpisode(it))
                    cache.artwork(it.metadata, this)
                } }
            }, clock())
        }
    }) { state = state!!.copy(episodes = it) }

    // The guard may defer this call until a PIN or membership load completes. allowed() is checked
    // again after resolution, because permission may have changed while the playback source was
    // being resolved.
    fun playMovie() {
        val item = state?.details?.item ?: return
        if (item.kind != LibraryKind.MOVIES) return
        if (guardMovie(item) { playMovie() }) return
        play(retry = { playMovie() }, allowed = { moviePermission(item) is LiveParentalDecision.Allowed }) { cache, token ->
            val media = cache.restoreItem(item); val resolved = cache.adapter.resolvePlayback(media, token)
            // Failure to persist the item's private records is ignored, so playback still
            // proceeds.
            runCatching { cache.store.savePrivateBatch(cache.source, cache.itemRecords(listOf(media))) }
            PlaybackSource(resolved.uri, resolved.context, resolved.owner, AnalyticsContent(cache.source.accessId, cache.source.protocol.name.lowercase(Locale.ROOT), "movie", media.id, title = media.name))
        }
    }

    // Restores item, season and episode from stored records before resolving. Any missing record
    // fails the job with LibraryStorageFailure.
    fun playEpisode(episode: LibraryEpisode) {
        val item = state?.details?.item ?: return
        val season = state?.season ?: return
        play({ playEpisode(episode) }) { cache, token ->
            val stableItem = cache.restoreItem(item)
            val stableSeason = cache.restoreSeasons(stableItem, cache.store.seasons(cache.source, item) ?: throw LibraryStorageFailure()).firstOrNull {
                it.id == season.id
            } ?: throw LibraryStorageFailure()
            val stableEpisode = cache.restoreEpisodes(stableItem, stableSeason, cache.store.episodes(cache.source, item, season) ?: throw LibraryStorageFailure()).firstOrNull {
                it.id == episode.id
            } ?: throw LibraryStorageFailure()
            val resolved = cache.adapter.resolvePlayback(stableEpisode, token)
            PlaybackSource(resolved.uri, resolved.context, resolved.owner, AnalyticsContent(cache.source.accessId, cache.source.protocol.name.lowercase(Locale.ROOT), "episode", stableEpisode.id, seriesRef = stableItem.id, title = stableEpisode.name))
        }
    }

    // Pauses catalogue and other-access sync and shows loading, then resolves through job. If the
    // acceptance step throws, as the live-source require does, job marks the screen failed, and
    // the playing state turns that into an ERROR status.
    private fun play(retry: () -> Unit, allowed: () -> Boolean = { true }, resolve: (LibraryRecordCache, LiveCancellation) -> PlaybackSource) {
        sync?.pause(true); playback = null; playbackStatus = MediaPlaybackStatus.LOADING
        otherAccessSync?.suspend()
        state = state?.copy(playing = true, parentalMessage = null)
        job(retry, resolve) { source ->
        require(source.context?.knownLive == false)
            // When permission was lost during resolution, the source is dropped and the locked
            // message is shown.
            if (allowed()) playback = source else {
            playback = null; playbackStatus = MediaPlaybackStatus.IDLE
            state = state?.copy(playing = false, parentalMessage = permissionMessage(LiveParentalDecision.Locked(emptySet())))
        } }
    }

    // The identity check drops reports for a source that has already been replaced or cleared.
    fun reportPlayback(source: PlaybackSource, status: MediaPlaybackStatus) {
        if (playback !== source) return; playbackStatus = status; notifyChanged()
    }

    // Priority order: a pending parental retry, then reopening failed storage, then the last
    // foreground job. Failing all of those, sync failures are retried and the store is read again.
    // Nothing happens while busy.
    fun retry() {
        parentalRetry?.let { it(); return }
        if (storageFailed) { prepareSource(); return }
        if (state?.busy == true) return
        retryAction?.let { it(); return }
        sync?.retryFailures()
        refreshLocal()
    }

    // Unwinds one level, from playback to details or season, from season to details, and from
    // details to the grid. It returns false when the grid is already showing, so the caller can
    // handle back itself.
    fun back(): Boolean {
        val current = state ?: return false
        if (!current.playing && current.season == null && current.details == null) return false
        if (current.kind == LibraryKind.MOVIES) {
            leaveMovieGrant()
            // Leaving details that belong to another category also revokes the category grant.
            if (!current.playing && current.details?.item?.categoryId != current.category?.id) leaveMovieCategory()
        }
        cancelForeground(); retryAction = null
        state = when {
            current.playing -> { playback = null; playbackStatus = MediaPlaybackStatus.IDLE; current.copy(busy = false, failed = false, playing = false, parentalMessage = null) }
            current.season != null -> current.copy(season = null, episodes = emptyList(), busy = false, failed = false, parentalMessage = null)
            else -> current.copy(details = null, seasons = emptyList(), busy = false, failed = false, parentalMessage = null)
        }
        // Sync stays paused while details remain open, and resumes on the grid.
        sync?.pause(state?.details != null)
        updateOtherAccessPriority()
        notifyChanged()
        refreshLocal(); return true
    }

    // The query is cut to 80 characters and results are limited to 100. Store errors give an empty
    // list.
    fun localSearch(query: String, kind: LibraryKind): List<LibraryItem> {
        if (kind !in enabled) return emptyList()
        val current = source ?: return emptyList()
        return runCatching { store.search(current, query.take(80), kind, 100) }.getOrDefault(emptyList())
    }

    // Returns a record cache only when the bound source matches the requested access, protocol and
    // identity.
    internal fun searchCache(id: Long, protocol: MediaProtocol, identity: String): LibraryRecordCache? {
        val current = source ?: return null
        val engine = adapter ?: return null
        return if (current.accessId == id && current.protocol == protocol && current.fingerprint == identity) {
            LibraryRecordCache(store, current, engine)
        } else null
    }

    // Runs a caller-supplied load on artworkWorker. Bytes are delivered on main only if the
    // binding is unchanged and the task was not cancelled. When unavailable, ready(null) is called
    // at once with a no-op handle.
    internal fun searchArtwork(load: (LiveCancellation) -> ByteArray?, ready: (ByteArray?) -> Unit): LibraryArtworkTask {
        if (cacheDormant || cacheClearing || source == null || adapter == null) {
            return LibraryArtworkTask {}.also { ready(null) }
        }
        val owner = binding
        val token = LiveCancellation()
        // lateinit because the task's completion removes the handle, while the handle's cancel
        // refers to the task.
        lateinit var handle: LibraryArtworkTask
        val task = FutureTask({
            val bytes = runCatching {
                token.throwIfCancelled()
                load(token)
            }.getOrNull()
            main.execute {
                artTasks.remove(handle)
                if (owner == binding && runCatching { token.throwIfCancelled() }.isSuccess) {
                    ready(bytes)
                }
            }
        }, Unit)
        // Cancelling sets the token, cancels the future without interrupting it, and removes the
        // task from a ThreadPoolExecutor queue so it never starts.
        handle = LibraryArtworkTask { token.cancel(); task.cancel(false); (artworkWorker as? ThreadPoolExecutor)?.remove(task); artTasks.remove(handle) }
        artTasks += handle
        try {
            artworkWorker.execute(task)
        } catch (_: RejectedExecutionException) {
            handle.cancel()
            ready(null)
        }
        return handle
    }

    // Unlike searchArtwork, an unavailable controller returns a no-op handle without calling
    // ready. A restorable adapter must restore the key's private identity before the artwork is
    // fetched.
    fun artwork(key: String, ready: (ByteArray?) -> Unit): LibraryArtworkTask {
        if (cacheDormant || cacheClearing) return LibraryArtworkTask {}
        val current = source ?: return LibraryArtworkTask {}; val engine = adapter ?: return LibraryArtworkTask {}; val scheduledAt = clock()
        val owner = binding; val token = LiveCancellation()
        lateinit var handle: LibraryArtworkTask
        val task = FutureTask({
            val bytes = runCatching {
                token.throwIfCancelled()
                val restorable = engine as? LibraryRestorableAdapter
                if (restorable != null) {
                    // The identity comes from the adapter's own capture first, then from the
                    // private record the store keeps for this artwork key.
                    val identity = restorable.captureArtwork(key)
                        ?: store.readPrivate(current, LibraryRecordCache.artworkKey(key))
                    // Artwork whose private identity cannot be restored is not fetched.
                    if (identity == null || !restorable.restoreArtwork(key, identity)) null else engine.loadArtwork(key, token)
                } else engine.loadArtwork(key, token)
            }.getOrNull(); main.execute { artTasks.remove(handle); if (owner == binding && runCatching { token.throwIfCancelled() }.isSuccess) {
                runtime.emit(LibraryRuntimeDiagnostics.Event.POSTER_COMPLETE, current, metrics = mapOf("artwork_ms" to max(clock() - scheduledAt, 0L)))
                ready(bytes)
            } } }, Unit)
        handle = LibraryArtworkTask { token.cancel(); task.cancel(false); (artworkWorker as? ThreadPoolExecutor)?.remove(task); artTasks.remove(handle) }
        artTasks += handle
        try {
            artworkWorker.execute(task)
            posterJobs++
            runtime.emit(LibraryRuntimeDiagnostics.Event.POSTER_SCHEDULED, current, state?.category, metrics = mapOf(
                "poster_jobs" to posterJobs,
                "pending_jobs" to artTasks.size.toLong(),
                "schedule_ms" to max(clock() - scheduledAt, 0L),
                "artwork_jobs_active" to ((artworkWorker as? ThreadPoolExecutor)?.activeCount?.toLong() ?: 0L),
                "artwork_jobs_queued" to ((artworkWorker as? ThreadPoolExecutor)?.queue?.size?.toLong() ?: 0L),
            ))
            // A handle cancelled while the task was being submitted is removed from the queue
            // here.
            if (task.isCancelled) (artworkWorker as? ThreadPoolExecutor)?.remove(task)
        } catch (_: RejectedExecutionException) {
            handle.cancel()
            ready(null)
        }
        return handle
    }

    // Runs one cancellable foreground operation. Starting it cancels the previous one and records
    // retry. The action runs on the worker with a fresh record cache, and the result goes to
    // accept on main only while binding and navigation are unchanged. Without a source or adapter
    // it does nothing.
    private fun <T> job(retry: () -> Unit, action: (LibraryRecordCache, LiveCancellation) -> T, accept: (T) -> Unit) {
        val current = source ?: return; val engine = adapter ?: return; cancelForeground(); val owner = binding; val nav = navigation; val token = LiveCancellation(); jobToken = token; retryAction = retry
        updateOtherAccessPriority()
        state = state?.copy(busy = true, failed = false)
        notifyChanged()
        worker.execute {
            val result = runCatching { token.throwIfCancelled(); action(LibraryRecordCache(store, current, engine), token) }
            main.execute {
                if (!this.current(owner, nav)) return@execute
                jobToken = null; providerMetrics = engine.metrics()
                state = state?.copy(failed = result.isFailure, busy = false)
                // An exception thrown by accept marks the screen failed instead of escaping the
                // main executor.
                if (result.isSuccess && runCatching { accept(result.getOrThrow()) }.isFailure) state = state?.copy(failed = true)
                // A failed job while playing turns the playback status into ERROR.
                if (state?.playing == true && state?.failed == true) playbackStatus = MediaPlaybackStatus.ERROR
                updateOtherAccessPriority()
                notifyChanged()
            }
        }
    }

    // True only when neither a rebind nor a navigation has happened since the values were
    // captured, and a state still exists.
    private fun current(owner: Long, nav: Long) = owner == binding && nav == navigation && state != null
    // Bumping navigation makes every in-flight job, store read and membership load stale. Their
    // tokens are cancelled and both retry paths are cleared.
    private fun cancelForeground() { navigation++; jobToken?.cancel(); jobToken = null; retryAction = null; parentalToken?.cancel(); parentalToken = null; parentalRetry = null }
    // Iterates a copy, so observers may remove themselves while being notified.
    private fun notifyChanged() = observers.toList().forEach { it() }

    // Bumps binding and readTicket so all queued callbacks are ignored, then stops sync, cancels
    // artwork and clears every screen and metric. The adapter is closed on the worker, after it
    // has been detached.
    fun close() {
        leaveMovieCategory()
        binding++; cancelForeground(); readTicket++; queryPending = false; queryAgain = false; sync?.close(); sync = null
        syncRunning = false
        otherAccessSync?.suspend()
        artTasks.toList().forEach { it.cancel() }; artTasks.clear(); storageFailed = false; val current = adapter; adapter = null; source = null; accessId = null; activeProtocol = null
        boundConnection = null
        enabled = emptySet(); state = null; screens.clear(); requestedWindowOffset = 0; retryAction = null; playback = null; playbackStatus = MediaPlaybackStatus.IDLE
        boundParentalScope = null; boundParentalAccount = null; parentalInteraction++; awaitingGrid = false; posterJobs = 0L; startedKinds.clear(); pendingPublication = null; publicationRevision++; syncMetrics = LibrarySyncMetrics(); providerMetrics = LibraryProviderMetrics()
        current?.let { worker.execute { it.close() } }
    }
}
