/*
 * The live and guide controller of the media screen. It opens the selected access through an
 * adapter from adapterProvider, lists its categories and the chosen category's channels on worker,
 * then loads the other categories in a background pass ordered by
 * PumpBackgroundCatalogueComparator. One EpgCoordinator over epgStore serves the access's guide,
 * and one EpgOtherAccessSync keeps the other authorized accesses' guides. Channels and guide
 * programmes play with LiveRecoveryPolicy retries; favorites, recent channels, the last live
 * channel and parental locks are kept per access. Every public member runs on the callbacks
 * executor, and a background result is applied there only while its session and request are still
 * current.
 */
package biz.alvavan.universalplayer.media.live

import android.os.SystemClock
import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.ApiFailureKind
import biz.alvavan.universalplayer.api.CatchupPlaybackOwner
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.design.DesignCatalogue
import biz.alvavan.universalplayer.media.design.DesignCategory
import biz.alvavan.universalplayer.media.design.DesignChannel
import biz.alvavan.universalplayer.media.design.DesignProgram
import biz.alvavan.universalplayer.media.design.GuideNavigationMode
import biz.alvavan.universalplayer.media.design.LiveMode
import biz.alvavan.universalplayer.media.design.MediaDesignState
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.design.MediaScreenController
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.design.programActions
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgProgramAction
import biz.alvavan.universalplayer.media.epg.EpgStore
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.GuideFocusState
import biz.alvavan.universalplayer.media.epg.GuideHorizontalLevel
import biz.alvavan.universalplayer.media.epg.GuideViewportState
import biz.alvavan.universalplayer.media.favorites.FavoriteItem
import biz.alvavan.universalplayer.media.favorites.FavoriteKind
import biz.alvavan.universalplayer.media.favorites.FavoritesRepository
import biz.alvavan.universalplayer.media.library.LibraryConnectionIdentity
import biz.alvavan.universalplayer.parental.AdultLiveProjection
import biz.alvavan.universalplayer.parental.AdultProtectionStatus
import biz.alvavan.universalplayer.parental.LiveParentalControl
import biz.alvavan.universalplayer.parental.LiveParentalDecision
import biz.alvavan.universalplayer.parental.ParentalAccountSession
import biz.alvavan.universalplayer.parental.ParentalRule
import biz.alvavan.universalplayer.parental.ParentalRuleKind
import biz.alvavan.universalplayer.parental.ParentalScope
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled
import biz.alvavan.universalplayer.ui.LastViewContext
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

internal class RealLiveController(
    private val adapterProvider: (MediaConfigSummary) -> LiveAdapter,
    private val worker: ExecutorService,
    private val callbacks: Executor,
    private val favorites: FavoritesStore,
    private val browseScheduler: CategoryBrowseScheduler,
    private val epgWorker: ExecutorService,
    private val epgStore: EpgStore,
    private val epgStoreWorker: ExecutorService,
    private val epgCompactWorker: ExecutorService,
    private val epgCatalogueWorker: ExecutorService,
    private val lastLiveStore: LastLiveStore,
    private val epgDiagnostics: EpgDiagnostics,
    private val diagnostics: (event: String, attempt: Int?, context: PlaybackContext?) -> Unit,
    private val favoriteRepository: FavoritesRepository,
    private val recentChannels: RecentChannelsStore,
    private val parental: LiveParentalControl,
    private val adultCatalogue: (accessId: Long) -> AdultLiveProjection,
    private val parentalContext: () -> ParentalAccountSession?,
    private val catchupResolver: (CatchupPlaybackRequest, LiveCancellation) -> PlaybackSource,
    private val replayAccessRefresh: (accessId: Long, LiveCancellation) -> CatchupPlaybackOwner,
    private val guideSample: (accessId: Long, milliseconds: Long) -> Unit,
) : MediaScreenController {
    companion object {
        /** Trimmed lowercase names of the categories that list every channel; they are browsed last. */
        val ALL_NAMES = setOf("all", "all channels", "tous", "toutes", "toutes les chaînes", "todos", "todos os canais")

        /** The worker side of a guide programme's start, as ResolveProgrammeTask runs it. */
        fun resolveProgrammeOnWorker(
            controller: RealLiveController,
            key: String,
            restart: Boolean,
            channel: LiveChannel,
            event: EpgEvent,
            mode: TvPlaybackMode,
        ): Any? = controller.resolveProgramme(key, restart, channel, event, mode)

        /**
         * Delay before each background category load. Each finished load schedules the next one
         * after the same delay, so a pass over five unlisted categories takes at least 7.5 s plus
         * the loads themselves.
         */
        private const val BACKGROUND_DELAY_MS = 1_500L
        /**
         * showChannels starts the guide's channel window this many rows above the selected
         * channel. Selected index 10 gives a window starting at 7; index 1 gives 0 after
         * coerceAtLeast.
         */
        private const val VISIBLE_BEFORE = 3
        /**
         * Locale.ROOT keeps the hour and minute digits independent of the device language.
         * program() attaches the zone on each call, so times follow the system default zone at
         * that moment.
         */
        private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
        /**
         * LOCKED is shown when prompt() has no PIN handler. CHECKING is shown while memberships
         * load, or once decide runs out of rounds. UNAVAILABLE is shown for an Unavailable
         * decision or a failed membership load.
         */
        private const val LOCKED = "Chaîne verrouillée. Validez avec le PIN."
        private const val CHECKING = "Vérification de la protection parentale…"
        private const val UNAVAILABLE = "Contrôle parental indisponible."
    }

    /** A guide programme being resolved on worker; its key ties the result to the request. */
    private class Programme(
        val key: String,
        val token: LiveCancellation,
        val media: MediaConfigSummary,
        val adapter: LiveAdapter,
        val attempt: Int,
    )

    /**
     * One UTC clock is shared with EpgCoordinator and EpgOtherAccessSync, so guide windows and the
     * now used in design() and playEpgProgram come from one source. Conversion to local time
     * happens only in program().
     */
    private val clock = Clock.systemUTC()

    /**
     * Repository changes made elsewhere refresh the merged favorites only while an access is open.
     * showFavorites also returns early when no media is set.
     */
    init {
        favoriteRepository.observe { if (state != null) showFavorites() }
    }
    /**
     * Keeps the guides of the member's other accesses. open and reconcile hand it the
     * authorization, start remembers and activates the open access, close deactivates it, and
     * epgChanged and suspendEpg pass on whether this access's guide sync is idle.
     */
    private val otherAccesses = EpgOtherAccessSync(
        factory = adapterProvider,
        store = epgStore,
        epgWorker = epgWorker,
        catalogueWorker = epgCatalogueWorker,
        ioWorker = epgCompactWorker,
        main = callbacks,
        clock = clock,
        diagnostics = epgDiagnostics,
    )
    /**
     * Observers are called in registration order, and the same lambda registered twice is kept
     * once.
     */
    private val observers = LinkedHashSet<() -> Unit>()
    /**
     * Channel ids stored by FavoritesStore for this access and protocol. showFavorites merges them
     * with the repository's remote live favorites into state.favorites.
     */
    private var privateFavorites = emptySet<String>()
    /**
     * Called from addChannels with each newly listed category's channels, together with the access
     * id, protocol and connection fingerprint.
     */
    private var searchObserver: ((Long, MediaProtocol, String, List<LiveChannel>) -> Unit)? = null
    /**
     * The handler receives a continuation to run after the PIN. While it is null, prompt() only
     * shows LOCKED.
     */
    private var parentalPrompt: ((() -> Unit) -> Unit)? = null
    private var media: MediaConfigSummary? = null
    private var adapter: LiveAdapter? = null
    private var coordinator: EpgCoordinator? = null
    /** Bumped by every start and stop, so results of an earlier session are dropped. */
    private var session = 0L
    /**
     * Tokens of background work still in flight. background() and startProgramme add them, the
     * callbacks step removes each one when its work returns, and stop cancels whatever is left.
     */
    private val tokens = LinkedHashSet<LiveCancellation>()
    /**
     * A saved view waiting for open() with a matching access id. close() discards it.
     */
    private var pendingContext: LastViewContext? = null
    private var categories = emptyList<LiveCategory>()
    /**
     * Channels per category id, in insertion order. The presence of a key, even with an empty
     * list, marks the category as listed; browse, the background pass and loadMemberships all
     * check it before loading.
     */
    private val loaded = LinkedHashMap<String, List<LiveChannel>>()
    /**
     * Categories whose background load failed are skipped by later passes for the rest of the
     * session. Choosing one still retries it through browse().
     */
    private val backgroundFailed = HashSet<String>()
    /**
     * Token of the single foreground category load. A finished load is applied only while its
     * token is still this one.
     */
    private var browseToken: LiveCancellation? = null
    private var backgroundTask: CategoryBrowseTask? = null
    /**
     * True while one adult projection load runs. Further loadProjection calls only queue their
     * continuation.
     */
    private var projectionLoading = false
    /**
     * Continuations waiting for the adult projection, run in order by runProjectionWaiters.
     */
    private val projectionWaiters = mutableListOf<() -> Unit>()
    /**
     * Token of the current channel or programme resolution. deliver() ignores any result whose
     * token is not this one.
     */
    private var playbackToken: LiveCancellation? = null
    @Volatile
    private var programme: Programme? = null
    /**
     * Non-null while a guide programme (start over or replay) is playing rather than the live
     * channel. goLive, replay and deliver's notice choose on it.
     */
    private var programmeEvent: Pair<EpgEvent, TvPlaybackMode>? = null
    private var playingChannel: LiveChannel? = null
    /**
     * Set by the first decoded frame. From then on, playback failures count as recoverable
     * interruptions for LiveRecoveryPolicy.
     */
    private var firstFrame = false
    /**
     * The pending retry of a failed stream. endRecovery cancels it, and a new recover() replaces
     * it.
     */
    private var recoveryTask: CategoryBrowseTask? = null
    private var stableTask: CategoryBrowseTask? = null
    /**
     * Tri-state: null means unknown (no session, or guide suspended), so the next epgChanged
     * always forwards the coordinator's idleness to otherAccesses.
     */
    private var epgIdle: Boolean? = null
    /**
     * Elapsed realtime at which guide mode was entered. It is cleared once any viewport channel
     * has events, and the wait is reported through guideSample.
     */
    private var guideDemandAt: Long? = null
    /**
     * Channel ids the guide currently shows. While this is non-empty in guide mode, showChannels
     * leaves the coordinator's channels to onGuideViewport.
     */
    private var guideChannels = emptyList<String>()

    override var state: MediaDesignState? = null
        private set
    override var playback: PlaybackSource? = null
        private set
    override var loading = false
        private set
    override var playbackError: String? = null
        private set
    override var catalogueError: String? = null
        private set
    override var playbackStatus = MediaPlaybackStatus.IDLE
        private set
    override val playingChannelId: String?
        get() = playingChannel?.id
    override var playbackRecoveryAttempt = 0
        private set
    override var catalogueRevision = 0L
        private set
    override var guideFocus: GuideFocusState? = null
        private set
    override var guideViewport: GuideViewportState? = null
        private set
    override var guideHorizontalLevel = GuideHorizontalLevel.EPG
        private set
    override var guideNavigationMode = GuideNavigationMode.NORMAL
        private set
    override var guideCategoriesOpen = false
        private set
    override var selectedEpgEvent: EpgEvent? = null
        private set
    override var epgPlaybackNotice: EpgPlaybackNotice? = null
        private set
    override var parentalNotice: String? = null
        private set
    /**
     * Shown only while an access is open and the parental control reports adult protection as
     * unavailable.
     */
    override val autoProtectionNotice: String?
        get() = if (state != null && parental.adultStatus() == AdultProtectionStatus.UNAVAILABLE) {
            "Protection adulte automatique indisponible."
        } else null
    override val parentalAvailable: Boolean
        get() = state != null && parental.storageAvailable()

    /**
     * Channels come from channels(), so the catalogue holds only the selected category, filtered
     * by the current query.
     */
    override val catalogue: DesignCatalogue
        get() = DesignCatalogue(categories.map { DesignCategory(it.id, it.name) }, channels())
    /**
     * With no coordinator (no session, or adapter creation failed), the window is computed for the
     * current instant instead.
     */
    override val epgWindow: EpgWindow
        get() = coordinator?.window ?: EpgCoordinator.windowAt(clock.instant())
    override val epgHistoryStatus: EpgHistoryStatus
        get() = coordinator?.historyStatus ?: EpgHistoryStatus.IDLE
    override val epgCanExtendPast: Boolean
        get() = coordinator?.canExtendPast == true
    override val epgCanExtendFuture: Boolean
        get() = coordinator?.canExtendFuture == true

    /**
     * Xtream catch-up goes through the member backend for the "mtb_ultimate" service, Stalker
     * replay through the "diablo" portal when its adapter replays; both need live, guide and
     * catch-up, as CatchupPlaybackOwner checks again while the programme plays.
     */
    override val catchupPlaybackAvailable: Boolean
        get() {
            val media = media ?: return false
            // Every one of the four flags is required. A summary without guide support disables
            // catch-up even when catch-up itself is offered.
            if (!media.mediaAvailable || !media.capabilities.live || !media.capabilities.epg || !media.capabilities.catchup) return false
            return when (media.protocol) {
                MediaProtocol.XTREAM -> media.serviceKey == "mtb_ultimate"
                MediaProtocol.STALKER -> media.serviceKey == "diablo" && adapter?.supportsReplay == true
            }
        }

    /** The open access's adapter, when it loads the artwork of live search results (Xtream's does). */
    val searchArtwork: LiveSearchArtwork? get() = adapter as? LiveSearchArtwork

    /**
     * Replaces any previous observer; null stops the notifications from addChannels.
     */
    fun setSearchProjectionObserver(observer: ((accessId: Long, MediaProtocol, fingerprint: String, List<LiveChannel>) -> Unit)?) {
        searchObserver = observer
    }

    /** The PIN dialog: it calls the continuation once the PIN was verified. */
    fun setParentalPromptHandler(handler: ((() -> Unit) -> Unit)?) {
        parentalPrompt = handler
    }

    override fun observe(observer: () -> Unit) {
        observers += observer
    }

    override fun removeObserver(observer: () -> Unit) {
        observers -= observer
    }

    /**
     * Iterates a copy, so an observer may add or remove observers while being notified.
     */
    private fun changed() = observers.toList().forEach { it() }

    // ---- Session hooks and navigation ----

    fun restoreOnNextOpen(context: LastViewContext?) {
        // Consumed by the next open() for the same access id. Otherwise it waits, and close()
        // clears it.
        pendingContext = context
    }

    override fun open(member: SessionController.UiState): Boolean {
        // Authorization reaches the other-access sync even when this call returns false because
        // the access is not usable.
        otherAccesses.updateAuthorization(member)
        val media = usable(member) ?: return false
        // A session is restarted when none is open or when the usable summary is not equal to the
        // open one. Reopening the same access keeps its loaded categories and playback.
        if (state == null || this.media != media) start(media)
        // A context saved for a different access stays pending for a later open of that access.
        pendingContext?.takeIf { it.accessId == media.accessId }?.let { context ->
            pendingContext = null
            restore(context)
        }
        changed()
        return true
    }

    /** The "watch" action: opens the access, and shows the menu unless a saved context was restored. */
    fun openMenu(member: SessionController.UiState): Boolean {
        // Checked before open(), because open() consumes pendingContext. Without this, the menu
        // would appear over a restored view.
        val restoring = pendingContext?.accessId == member.media?.accessId
        if (!open(member)) return false
        if (!restoring) showMenu()
        return true
    }

    override fun reconcile(member: SessionController.UiState): Boolean {
        otherAccesses.updateAuthorization(member)
        val current = state ?: return false
        // The session survives while the same access stays selected and either the member is busy
        // or the usable summary is unchanged. Logging out, switching access or a changed summary
        // closes it, and only then does reconcile return true.
        if (member.loggedIn && member.selectedAccess?.accessId == current.accessId && (member.busy || usable(member) == media)) return false
        close()
        return true
    }

    /**
     * Needs a logged-in member whose selected access is the one the summary describes, a positive
     * access id, available media with live capability, and a private configuration.
     */
    private fun usable(member: SessionController.UiState): MediaConfigSummary? = member.media?.takeIf {
        member.loggedIn && member.selectedAccess?.accessId == it.accessId && it.accessId > 0L &&
            it.mediaAvailable && it.capabilities.live && it.privateConfig != null
    }

    private fun restore(context: LastViewContext) {
        // An unknown section name drops the whole context, including its category and channel.
        val section = MediaSection.entries.firstOrNull { it.name == context.section } ?: return
        // Any mode name other than GUIDE restores the list. A context without a category keeps the
        // current one.
        state = state?.copy(
            section = section,
            menuOpen = false,
            liveMode = if (context.mode == LiveMode.GUIDE.name) LiveMode.GUIDE else LiveMode.LIST,
            categoryId = context.categoryId ?: state?.categoryId.orEmpty(),
            channelId = context.channelId,
        )
        // Categories already listed show the restored one at once; otherwise their load picks it.
        if (categories.isNotEmpty()) browse(state?.categoryId.orEmpty())
    }

    /**
     * Returns false only with no session or with the menu already open, leaving the caller to
     * handle back. Otherwise the first open layer in this order is closed.
     */
    override fun back(): Boolean {
        val current = state ?: return false
        when {
            current.menuOpen -> return false
            selectedEpgEvent != null -> closeEpgInfo()
            current.infoOpen -> toggleInfo()
            guideCategoriesOpen -> closeGuideCategories()
            guideNavigationMode == GuideNavigationMode.HISTORICAL -> exitHistoricalGuide()
            else -> showMenu()
        }
        return true
    }

    /**
     * Only live, movies and series depend on the access capabilities; every other section is
     * always offered.
     */
    override fun menuItems(): List<MediaSection> {
        val capabilities = state?.capabilities ?: return emptyList()
        return MediaSection.entries.filter {
            when (it) {
                MediaSection.LIVE -> capabilities.live
                MediaSection.MOVIES -> capabilities.movies
                MediaSection.SERIES -> capabilities.series
                else -> true
            }
        }
    }

    override fun chooseSection(section: MediaSection): Boolean {
        // Rejects sections that menuItems() hides, and any section while no session is open.
        if (section !in menuItems()) return false
        state = state?.copy(section = section, menuOpen = false)
        changed()
        return true
    }

    override fun showMenu(): Boolean {
        // Opening the menu also closes the info panel.
        state = state?.copy(menuOpen = true, infoOpen = false) ?: return false
        changed()
        return true
    }

    override fun setQuery(query: String): Boolean {
        state = state?.copy(query = query) ?: return false
        changed()
        return true
    }

    override fun setLiveMode(mode: LiveMode): Boolean {
        val current = state ?: return false
        state = current.copy(section = MediaSection.LIVE, menuOpen = false, liveMode = mode)
        // Starts the time-to-first-guide-events measurement that epgChanged reports. Leaving the
        // guide cancels it.
        guideDemandAt = if (mode == LiveMode.GUIDE) SystemClock.elapsedRealtime() else null
        // The historical guide exists only in guide mode, so switching to the list returns
        // navigation to normal.
        if (mode == LiveMode.LIST) guideNavigationMode = GuideNavigationMode.NORMAL
        changed()
        return true
    }

    override fun toggleInfo(): Boolean {
        val current = state ?: return false
        state = current.copy(infoOpen = !current.infoOpen)
        changed()
        return true
    }

    override fun close() {
        pendingContext = null
        stop()
        // Tells the other-access sync that no access is open here and that nothing here is
        // syncing.
        otherAccesses.setActive(null, true)
        changed()
    }

    // ---- Access session ----

    private fun start(media: MediaConfigSummary) {
        // stop() bumps the session before anything else, so results still pending from the
        // previous access are dropped.
        stop()
        this.media = media
        val principal = parentalContext()?.principal
        // The parental scope is bound before the adapter exists, so lock queries answer for this
        // access even if adapter creation fails below.
        parental.bind(ParentalScope.from(media, principal), adultProjectionSupported = true)
        state = MediaDesignState(media.accessId, media.serviceKey, media.capabilities, categoryId = "", channelId = null)
        // If the provider throws, the session stays open with an empty state and catalogueError
        // set, but with no adapter and no coordinator. Browsing and playback then return early.
        val adapter = try {
            adapterProvider(media)
        } catch (failure: Exception) {
            catalogueError = message(failure)
            return
        }
        this.adapter = adapter
        // Only the "mtb_ultimate" service over Xtream asks for the full guide, and only Stalker
        // gets the historical guide. Scheduling reuses browseScheduler.
        coordinator = EpgCoordinator(
            accessId = media.accessId,
            protocol = media.protocol,
            adapter = adapter,
            worker = epgWorker,
            main = callbacks,
            clock = clock,
            store = epgStore,
            ioWorker = epgStoreWorker,
            diagnostics = epgDiagnostics,
            mtbFullGuide = media.serviceKey == "mtb_ultimate" && media.protocol == MediaProtocol.XTREAM,
            scheduleBackground = browseScheduler::schedule,
            stalkerHistoricalGuide = media.protocol == MediaProtocol.STALKER,
            changed = EnsureEpgCallback(this),
        )
        // The access is remembered before being marked active and not idle, which matches epgIdle
        // = false below. epgChanged then forwards only a real change.
        otherAccesses.remember(media)
        otherAccesses.setActive(media.accessId, false)
        epgIdle = false
        loading = true
        // Without a principal there is no last-live scope, so no bookmark is read here and
        // remember() records none.
        val lastLive = principal?.let { LastLiveScope.from(media, it) }
        // Favorites, bookmark and categories load in one worker task, so a failure of any of the
        // three fails the whole result and leaves the categories empty.
        background(work = { token ->
            Triple(favorites.load(media.accessId, media.protocol), lastLive?.let(lastLiveStore::load), adapter.loadCategories(token))
        }) { result ->
            loading = false
            result.onFailure { catalogueError = message(it) }.onSuccess { (ids, bookmark, list) ->
                categories = list
                catalogueRevision++
                val current = state ?: return@onSuccess
                // A restored category comes first, then the last live channel's, then the first one.
                val (categoryId, channelId) = when {
                    // Example: a restored category "12" present in the list keeps 12 and its
                    // channel. Otherwise a bookmark for "30" gives 30 and the bookmarked channel.
                    // If neither is listed, the first category is used with no channel; an empty
                    // list gives "" and browse finds nothing.
                    list.any { it.id == current.categoryId } -> current.categoryId to current.channelId
                    bookmark != null && list.any { it.id == bookmark.categoryId } -> bookmark.categoryId to bookmark.channelId
                    else -> list.firstOrNull()?.id.orEmpty() to null
                }
                // The private favorites are set before showFavorites merges them with the
                // repository's remote ones.
                privateFavorites = ids
                state = current.copy(categoryId = categoryId, channelId = channelId)
                showFavorites()
                // Warms the adult projection with no continuation, so the first locked check may
                // not need to wait for it.
                loadProjection()
                // The chosen category loads in the foreground first; the background pass then
                // fills in the rest after BACKGROUND_DELAY_MS.
                browse(categoryId)
                scheduleBackgroundPass()
            }
            changed()
        }
    }

    private fun stop() {
        // Bumped first, so that callbacks queued by the work cancelled below see a different
        // session and are dropped in background().
        session++
        tokens.forEach(LiveCancellation::cancel)
        tokens.clear()
        cancelCategoryBrowse()
        backgroundTask?.cancel()
        backgroundTask = null
        stopPlayback()
        // The coordinator is closed before the adapter it was built on.
        coordinator?.close()
        coordinator = null
        adapter?.close()
        adapter = null
        media = null
        state = null
        categories = emptyList()
        privateFavorites = emptySet()
        loaded.clear()
        backgroundFailed.clear()
        loading = false
        catalogueError = null
        parentalNotice = null
        projectionLoading = false
        projectionWaiters.clear()
        selectedEpgEvent = null
        guideFocus = null
        guideViewport = null
        guideCategoriesOpen = false
        guideNavigationMode = GuideNavigationMode.NORMAL
        guideChannels = emptyList()
        guideDemandAt = null
        epgIdle = null
        // Bumped even when nothing was loaded, so views that keep a catalogue by revision drop the
        // old access's catalogue.
        catalogueRevision++
    }

    /** Runs work on worker and done on callbacks, unless the session ended in between. */
    private fun <T> background(
        token: LiveCancellation = LiveCancellation(),
        work: (LiveCancellation) -> T,
        done: (Result<T>) -> Unit,
    ) {
        // The session is captured at scheduling time. A start or stop in between makes done() skip
        // the result.
        val current = session
        tokens += token
        // Work that was cancelled before it started throws at once and never reaches the adapter.
        // The cancellation still comes back as a failure.
        worker.execute {
            val result = runCatching {
                token.throwIfCancelled()
                work(token)
            }
            callbacks.execute {
                tokens -= token
                // The token leaves the in-flight set even for a stale session, while done() runs
                // only for the session that asked.
                if (current == session) done(result)
            }
        }
    }

    /**
     * ApiFailure and LiveFailure carry their own text. Any other exception shows the default
     * LiveFailure message.
     */
    private fun message(failure: Throwable): String = when (failure) {
        is ApiFailure -> failure.displayMessage
        is LiveFailure -> failure.message.orEmpty()
        else -> LiveFailure().message.orEmpty()
    }

    // ---- Categories and channels ----

    override fun chooseCategory(categoryId: String): Boolean {
        val current = state ?: return false
        if (categories.none { it.id == categoryId }) return false
        // The action may run later, after the projection loads or the PIN is entered, so it
        // re-reads state and may find the session gone.
        allowCategory(categoryId) {
            val now = state ?: return@allowCategory
            // The selected channel is kept only when the chosen category equals the one selected
            // at request time; switching categories clears it.
            state = now.copy(
                section = MediaSection.LIVE,
                menuOpen = false,
                categoryId = categoryId,
                channelId = now.channelId.takeIf { current.categoryId == categoryId },
            )
            guideCategoriesOpen = false
            browse(categoryId)
            changed()
        }
        return true
    }

    override fun cancelCategoryBrowse() {
        // loading is cleared only when a foreground load is being cancelled, because start's
        // initial load also uses the flag.
        if (browseToken != null) loading = false
        browseToken?.cancel()
        browseToken = null
    }

    /** Shows a category's channels, from the loaded ones or from the adapter. */
    private fun browse(categoryId: String) {
        // A category already listed is shown at once, even with an empty list; that includes one
        // loaded by the background pass.
        if (loaded.containsKey(categoryId)) return showChannels()
        val adapter = adapter ?: return
        val category = categories.firstOrNull { it.id == categoryId } ?: return
        cancelCategoryBrowse()
        val token = LiveCancellation().also { browseToken = it }
        loading = true
        // The result is dropped unless browseToken is still this token, so choosing another
        // category while one loads discards the older result.
        background(token, { adapter.loadChannels(category, it) }) { result ->
            if (token !== browseToken) return@background
            // browseToken is cleared before the result is applied.
            browseToken = null
            loading = false
            result.onSuccess { addChannels(category, it) }.onFailure {
                // A cancelled load leaves the previous error in place, so cancelling does not show
                // as a failure.
                if (it !is CancellationException) catalogueError = message(it)
            }
            showChannels()
            changed()
        }
    }

    private fun addChannels(category: LiveCategory, channels: List<LiveChannel>) {
        // A later load of the same category id replaces its list.
        loaded[category.id] = channels
        catalogueError = null
        catalogueRevision++
        coordinator?.setCatalogue(loaded.values.flatten())
        // The coordinator has just been given all loaded channels, flattened in category order.
        // After that, the search observer is told about only this category's channels.
        val media = media ?: return
        searchObserver?.invoke(media.accessId, media.protocol, LibraryConnectionIdentity.fingerprint(media), channels)
    }

    /** Feeds the guide with the channels around the selected one, as the list shows them. */
    private fun showChannels() {
        // Nothing happens until the selected category has been listed.
        val current = state ?: return
        val list = loaded[current.categoryId] ?: return
        if (current.liveMode == LiveMode.GUIDE && guideChannels.isNotEmpty()) return
        // A selected channel missing from the list, or no selection at all, gives index 0.
        val index = list.indexOfFirst { it.id == current.channelId }.coerceAtLeast(0)
        // Example: selected index 10 gives from = 7. With MAX_VISIBLE_CHANNELS = M, rows 7 to
        // 7+M−1 are visible and the next M rows are prefetched.
        val from = (index - VISIBLE_BEFORE).coerceAtLeast(0)
        // Both subList bounds are clipped to list.size, so short lists give a smaller visible
        // slice and an empty prefetch slice.
        coordinator?.setChannels(
            list.subList(from, minOf(list.size, from + EpgCoordinator.MAX_VISIBLE_CHANNELS)),
            current.channelId,
            list.subList(minOf(list.size, from + EpgCoordinator.MAX_VISIBLE_CHANNELS), minOf(list.size, from + 2 * EpgCoordinator.MAX_VISIBLE_CHANNELS)),
        )
    }

    /** Loads, one at a time, the categories not yet listed: the selected one first and "all" ones last. */
    private fun scheduleBackgroundPass() {
        // A second call replaces the pending pass rather than running two passes at once.
        backgroundTask?.cancel()
        // The scheduled block makes no session check of its own. After stop, state is null, next
        // is null, and the pass ends.
        backgroundTask = browseScheduler.schedule(BACKGROUND_DELAY_MS) {
            backgroundTask = null
            val current = state
            val adapter = adapter
            // PumpBackgroundCatalogueComparator sees the current state. The first category that is
            // neither listed nor failed is loaded, and the pass ends when none remains.
            val next = current?.let { categories.sortedWith(PumpBackgroundCatalogueComparator(it)) }
                ?.firstOrNull { it.id !in loaded && it.id !in backgroundFailed }
            // Each pass loads at most one category; the callback reschedules the next.
            if (next != null && adapter != null) {
                background(work = { adapter.loadChannels(next, it) }) { result ->
                    result.onSuccess { if (!loaded.containsKey(next.id)) addChannels(next, it) }.onFailure { backgroundFailed += next.id }
                    scheduleBackgroundPass()
                    changed()
                }
            }
        }
    }

    override fun channels(): List<DesignChannel> {
        // The query is trimmed, and a blank query keeps every channel of the selected category.
        val query = state?.query?.trim().orEmpty()
        // Matching is a case-insensitive substring test on the channel name only.
        return categoryChannels().filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }.map(::design)
    }

    override fun selectedChannel(): DesignChannel? =
        state?.channelId?.let { id -> categoryChannels().firstOrNull { it.id == id } }?.let(::design)

    private fun categoryChannels(): List<LiveChannel> = state?.let { loaded[it.categoryId] }.orEmpty()

    /**
     * The selected category is searched first, then every listed category. A channel listed twice
     * resolves to the copy in the selected category.
     */
    private fun channel(channelId: String): LiveChannel? =
        categoryChannels().firstOrNull { it.id == channelId }
            ?: loaded.values.asSequence().flatten().firstOrNull { it.id == channelId }

    /**
     * now is taken once, so the current and next programmes are judged against the same instant.
     */
    private fun design(channel: LiveChannel): DesignChannel {
        val now = clock.instant()
        // Events are sorted by start, so the first match below is the earliest.
        val events = epg(channel.id).events.sortedBy { it.startInstant }
        val current = events.firstOrNull { it.startInstant <= now && now < it.endInstant }
        // Example: events 20:00–21:00 and 21:00–22:00 at 20:30 give the first as current; the
        // second is next because 21:00 ≥ 21:00. With no current event, next is the first one
        // starting at or after now.
        val next = events.firstOrNull { it.startInstant >= (current?.endInstant ?: now) }
        return DesignChannel(
            channel.id, channel.name, channel.categoryId, program(current), program(next),
            channel.hasCatchup, channel.catchupDays, channel.catchupExpiresAtEpochSeconds,
        )
    }

    /**
     * A null event gives a programme with empty title, times and description.
     */
    private fun program(event: EpgEvent?): DesignProgram {
        // HH:mm is formatted in the system default zone, while comparisons elsewhere use the UTC
        // clock.
        val zone = TIME.withZone(ZoneId.systemDefault())
        return DesignProgram(
            event?.title.orEmpty(),
            event?.startInstant?.let(zone::format).orEmpty(),
            event?.endInstant?.let(zone::format).orEmpty(),
            event?.description.orEmpty(),
        )
    }

    override fun selectChannel(channelId: String): Boolean {
        val current = state ?: return false
        // Only channels of the selected category can be selected; other channels are rejected.
        if (categoryChannels().none { it.id == channelId }) return false
        state = current.copy(channelId = channelId)
        showChannels()
        changed()
        return true
    }

    /**
     * The access's private favorites change at once; the member's favorites repository, when it is
     * bound to this access, queues the same change for the backend.
     */
    override fun toggleFavorite(channelId: String): Boolean {
        // Requires an open session, media and a channel that is listed somewhere.
        val current = state ?: return false
        val media = media ?: return false
        val channel = channel(channelId) ?: return false
        // The direction is read from the merged set, so a channel that is only a remote favorite
        // is removed here.
        val favorite = channelId !in current.favorites
        privateFavorites = if (favorite) privateFavorites + channelId else privateFavorites - channelId
        val ids = privateFavorites
        // The save uses a snapshot of the ids on worker, and a failed save is ignored.
        worker.execute { runCatching { favorites.save(media.accessId, media.protocol, ids) } }
        // If no favorite item can be built from the channel, the repository is left alone. It is
        // toggled only when its own state differs from the new one.
        runCatching { FavoriteItem.fromLive(channel, media.protocol) }.getOrNull()?.let { item ->
            if (favoriteRepository.isFavorite(item.key) != favorite) favoriteRepository.toggle(item)
        }
        showFavorites()
        return true
    }

    /** Private favorites and the repository's live favorites of this access. */
    private fun showFavorites() {
        val media = media ?: return
        // Repository items of other provider types belonging to this access are left out; every
        // non-Xtream protocol maps to "itv".
        val provider = if (media.protocol == MediaProtocol.XTREAM) "xtream" else "itv"
        // Remote ids are filtered by live kind and provider type only, not by access.
        val remote = favoriteRepository.items(FavoriteKind.LIVE).filter { it.providerType == provider }.map { it.contentId }
        state = state?.copy(favorites = privateFavorites + remote)
        changed()
    }

    // ---- Playback ----

    override fun playChannel(channelId: String): Boolean {
        // Returns true once the channel is found, even when the parental check later blocks or
        // defers the playback.
        val channel = channel(channelId) ?: return false
        // Playback starts only after the parental decision allows it, possibly after the
        // projection loads or a PIN is entered.
        allowChannel(channel) { startLive(channel) }
        return true
    }

    fun zapChannel(direction: Int): Boolean {
        // Zapping starts from the playing channel, else from the selected one. It needs one of the
        // two.
        val from = playingChannel?.id ?: state?.channelId ?: return false
        // LiveZapNavigation picks the target among the selected category's channel ids; with no
        // target, nothing plays.
        val target = LiveZapNavigation.target(categoryChannels().map { it.id }, from, direction) ?: return false
        return playChannel(target)
    }

    override fun goLive(): Boolean {
        val channel = playingChannel ?: return false
        // goLive works only while a guide programme plays; during live playback it returns false.
        if (programmeEvent == null) return false
        return playChannel(channel.id)
    }

    private fun startLive(channel: LiveChannel, recovery: Boolean = false) {
        // Returns early without an adapter or media, so no token is created.
        val adapter = adapter ?: return
        val protocol = media?.protocol ?: return
        val token = beginPlayback(channel, null, recovery)
        // The adapter receives the playback token, so a newer playback or a stop cancels the
        // resolution.
        background(token, { adapter.preparePlayback(channel, it) }) { result ->
            // The controller knows the source is a live channel even when the adapter gives no context.
            deliver(token, result.map { source ->
                source.context?.let { source } ?: PlaybackSource(
                    source.uri,
                    PlaybackContext(protocol, channel.id, resolvedAtElapsedMs = SystemClock.elapsedRealtime()),
                    source.owner,
                    source.analytics,
                )
            })
        }
    }

    private fun beginPlayback(channel: LiveChannel, event: Pair<EpgEvent, TvPlaybackMode>?, recovery: Boolean): LiveCancellation {
        // A user-started playback cancels any pending recovery and resets the attempt count. A
        // recovery keeps the count.
        if (!recovery) endRecovery("recovery_cancelled")
        // Cancelling the previous token makes the previous resolution's result fail the identity
        // check in deliver().
        playbackToken?.cancel()
        val token = LiveCancellation().also { playbackToken = it }
        playingChannel = channel
        programmeEvent = event
        playback = null
        playbackStatus = MediaPlaybackStatus.LOADING
        playbackError = null
        firstFrame = false
        epgPlaybackNotice = if (event != null) EpgPlaybackNotice.PREPARING else null
        // The list selection follows the played channel only when that channel is in the selected
        // category. playerChannelId is always set.
        state = state?.copy(menuOpen = false, channelId = channel.id.takeIf { id -> categoryChannels().any { it.id == id } } ?: state?.channelId, playerChannelId = channel.id)
        // Guide loading yields to playback until the first frame arrives, playback fails, or
        // playback is suspended.
        coordinator?.setPlaybackPriority(true)
        changed()
        return token
    }

    private fun deliver(token: LiveCancellation, result: Result<PlaybackSource>) {
        // The result of a replaced or stopped playback is dropped.
        if (token !== playbackToken) return
        // Captured before the result is applied, so the recovery diagnostics describe the attempt
        // that produced it.
        val recovering = playbackRecoveryAttempt > 0
        // On success the status stays LOADING until the player reports the first frame through
        // reportPlaybackFirstFrame.
        result.onSuccess { source ->
            playback = source
            epgPlaybackNotice = null
            playingChannel?.let(::remember)
            if (recovering) diagnostics("recovery_resolved", playbackRecoveryAttempt, source.context)
        }.onFailure { failure ->
            if (failure is CancellationException) return
            // A cancelled resolution returns above without changed(). Any other failure ends in
            // ERROR.
            playbackStatus = MediaPlaybackStatus.ERROR
            playbackError = message(failure)
            if (programmeEvent != null) epgPlaybackNotice = notice(failure)
            coordinator?.setPlaybackPriority(false)
            if (recovering) diagnostics("recovery_failed", playbackRecoveryAttempt, null)
        }
        changed()
    }

    /**
     * Authorization failures, network-like failures and invalid responses get distinct notices;
     * every other failure maps to UNAVAILABLE.
     */
    private fun notice(failure: Throwable): EpgPlaybackNotice = when (failure) {
        is SessionOperationCancelled -> EpgPlaybackNotice.AUTHORIZATION
        is ApiFailure -> when (failure.kind) {
            ApiFailureKind.AUTHENTICATION, ApiFailureKind.ACCESS_NOT_FOUND -> EpgPlaybackNotice.AUTHORIZATION
            ApiFailureKind.TRANSPORT, ApiFailureKind.UNAVAILABLE, ApiFailureKind.RATE_LIMITED -> EpgPlaybackNotice.NETWORK
            ApiFailureKind.INVALID_RESPONSE -> EpgPlaybackNotice.INVALID_RESPONSE
            else -> EpgPlaybackNotice.UNAVAILABLE
        }
        is LiveFailure -> when (failure.reason) {
            LiveError.AUTHORIZATION -> EpgPlaybackNotice.AUTHORIZATION
            LiveError.PROVIDER -> EpgPlaybackNotice.NETWORK
            LiveError.INVALID_RESPONSE -> EpgPlaybackNotice.INVALID_RESPONSE
            else -> EpgPlaybackNotice.UNAVAILABLE
        }
        else -> EpgPlaybackNotice.UNAVAILABLE
    }

    /** The channel becomes the first recent one and the access's last live channel. */
    private fun remember(channel: LiveChannel) {
        // Both records are written on worker from captured values. The last-live bookmark is
        // skipped when there is no principal.
        val media = media ?: return
        val lastLive = parentalContext()?.principal?.let { LastLiveScope.from(media, it) }
        worker.execute {
            // Each record runs in its own runCatching, so a failed recent-channel write does not
            // skip the bookmark.
            runCatching {
                val scope = RecentChannelScope(media.accessId, media.protocol, LibraryConnectionIdentity.fingerprint(media))
                recentChannels.record(scope, RecentLiveChannel(channel.id, channel.categoryId))
            }
            runCatching { lastLive?.let { lastLiveStore.record(it, LastLiveBookmark(channel.id, channel.categoryId)) } }
        }
    }

    private fun stopPlayback() {
        // Logs "recovery_cancelled" only if a retry was pending.
        endRecovery("recovery_cancelled")
        playbackToken?.cancel()
        playbackToken = null
        programme = null
        programmeEvent = null
        playback = null
        playingChannel = null
        playbackStatus = MediaPlaybackStatus.IDLE
        playbackError = null
        epgPlaybackNotice = null
        firstFrame = false
    }

    override fun suspendPlayback() {
        // stopPlayback leaves playerChannelId and the guide's playback priority alone; both are
        // reset here.
        stopPlayback()
        state = state?.copy(playerChannelId = null)
        coordinator?.setPlaybackPriority(false)
        changed()
    }

    override fun reportPlayerState(status: MediaPlaybackStatus) {
        // A status arriving with no source is dropped. Any source is otherwise accepted, unlike
        // reportPlaybackState.
        if (playback == null) return
        playbackStatus = status
        changed()
    }

    override fun reportPlaybackState(source: PlaybackSource, status: MediaPlaybackStatus) {
        // Reports from a source that is no longer current are ignored.
        if (source !== playback) return
        playbackStatus = status
        // A stream that showed a frame, or that is already in recovery, counts as recovering for
        // the policy.
        val recovering = firstFrame || playbackRecoveryAttempt > 0
        // The policy decides from the source's knownLive flag, the status and recovering.
        // Otherwise a plain ERROR only gets the default message.
        if (LiveRecoveryPolicy.applies(source.context?.knownLive == true, status, recovering)) {
            recover(source)
        } else if (status == MediaPlaybackStatus.ERROR) {
            playbackError = LiveFailure().message
        }
        changed()
    }

    override fun reportPlaybackFirstFrame(source: PlaybackSource) {
        if (source !== playback) return
        firstFrame = true
        playbackStatus = MediaPlaybackStatus.PLAYING
        playbackError = null
        coordinator?.setPlaybackPriority(false)
        changed()
    }

    /** Recovery attempts are forgotten once the stream has run for STABLE_PLAYBACK_MS. */
    override fun reportPlaybackRunning(source: PlaybackSource, running: Boolean) {
        if (source !== playback) return
        // Every report cancels the stability timer, so a stall before STABLE_PLAYBACK_MS restarts
        // the wait.
        stableTask?.cancel()
        stableTask = null
        // The timer is needed only when there is an attempt count to forget.
        if (running && playbackRecoveryAttempt > 0) {
            stableTask = browseScheduler.schedule(LiveRecoveryPolicy.STABLE_PLAYBACK_MS) {
                stableTask = null
                // The count is cleared only if the same source is still playing when the timer
                // fires.
                if (source === playback) {
                    diagnostics("recovery_stable", playbackRecoveryAttempt, source.context)
                    playbackRecoveryAttempt = 0
                    changed()
                }
            }
        }
    }

    private fun recover(source: PlaybackSource) {
        // Example: attempt 0 takes the policy's first delay and becomes 1. Once the policy returns
        // null, recovery is exhausted.
        val attempt = playbackRecoveryAttempt
        val delay = LiveRecoveryPolicy.delayForNextAttempt(attempt)
        // On exhaustion the count is reset and the status set to ERROR without changed();
        // reportPlaybackState calls it afterwards.
        if (delay == null) {
            diagnostics("recovery_exhausted", attempt, source.context)
            playbackStatus = MediaPlaybackStatus.ERROR
            playbackError = LiveFailure().message
            playbackRecoveryAttempt = 0
            return
        }
        // The count rises before the delay, so diagnostics and Programme snapshots carry the
        // upcoming attempt.
        playbackRecoveryAttempt = attempt + 1
        diagnostics("recovery_scheduled", attempt + 1, source.context)
        recoveryTask?.cancel()
        // Only one retry is pending at a time; a newer failure replaces it.
        recoveryTask = browseScheduler.schedule(delay) {
            recoveryTask = null
            // A source replaced during the delay cancels nothing, but the retry is skipped.
            if (source === playback) {
                diagnostics("recovery_start", playbackRecoveryAttempt, source.context)
                replay(recovery = true)
            }
        }
    }

    private fun endRecovery(event: String) {
        // The diagnostic is logged only when a retry was pending.
        if (recoveryTask != null) diagnostics(event, playbackRecoveryAttempt, playback?.context)
        recoveryTask?.cancel()
        recoveryTask = null
        stableTask?.cancel()
        stableTask = null
        // Resets the count in every case, even with no pending retry.
        playbackRecoveryAttempt = 0
    }

    override fun retry() {
        // A manual retry goes through beginPlayback with recovery false, which resets the attempt
        // count.
        replay(recovery = false)
    }

    /** Resolves the playing channel or programme again. */
    private fun replay(recovery: Boolean) {
        // Does nothing when nothing is playing.
        val channel = playingChannel ?: return
        val event = programmeEvent
        // Live channels are resolved again through startLive. A programme is resolved through
        // startProgramme with the same event and mode.
        if (event == null) {
            if (recovery) diagnostics("recovery_resolving", playbackRecoveryAttempt, playback?.context)
            startLive(channel, recovery)
        } else {
            // restart is true only for automatic recovery, which also logs "recovery_resolving" on
            // worker.
            startProgramme(channel, event.first, event.second, restart = recovery)
        }
    }

    // ---- Guide ----

    override fun epg(channelId: String): ChannelEpgState = coordinator?.state(channelId) ?: ChannelEpgState()

    /** The EpgCoordinator's changed callback. */
    fun epgChanged() {
        // Ignores calls that arrive without a session or coordinator.
        val media = media ?: return
        val coordinator = coordinator ?: return
        // The other-access sync is told only when idleness changes. A null epgIdle after
        // suspendEpg forces the next value through.
        val idle = coordinator.syncIdle
        if (idle != epgIdle) {
            epgIdle = idle
            otherAccesses.setActive(media.accessId, idle)
        }
        val demanded = guideDemandAt
        // The sample is taken once per guide entry, when any viewport channel first has events;
        // the elapsed time goes to guideSample.
        if (demanded != null && guideChannels.any { epg(it).events.isNotEmpty() }) {
            guideDemandAt = null
            guideSample(media.accessId, SystemClock.elapsedRealtime() - demanded)
        }
        changed()
    }

    /** The other accesses' sync waits until the guide reports its state again. */
    override fun suspendEpg() {
        // Both syncs stop until the coordinator reports again through epgChanged.
        coordinator?.suspend()
        otherAccesses.suspend()
        // Unknown idleness forces the next epgChanged to forward its value.
        epgIdle = null
    }

    override fun refreshEpg() {
        val current = state ?: return
        // The guide viewport is re-sent when the guide shows channels; otherwise the list window
        // around the selection is used.
        if (current.liveMode == LiveMode.GUIDE && guideChannels.isNotEmpty()) onGuideViewport(guideChannels) else showChannels()
    }

    override fun onGuideFocus(channelId: String, timeAnchor: Instant, eventId: String?) {
        // The row index is −1 when the focused channel is not in the selected category.
        guideFocus = GuideFocusState(channelId, timeAnchor, eventId, categoryChannels().indexOfFirst { it.id == channelId })
        // The list selection follows the guide focus only for channels of the selected category.
        state = state?.copy(channelId = channelId.takeIf { id -> categoryChannels().any { it.id == id } } ?: state?.channelId)
        // The coordinator gets the focused channel's time anchor before the viewport is re-sent
        // with the new focus.
        coordinator?.requestGuideTime(channelId, timeAnchor)
        if (guideChannels.isNotEmpty()) onGuideViewport(guideChannels)
    }

    override fun onGuideViewport(channelIds: List<String>) {
        guideChannels = channelIds
        // Viewport ids are matched against the selected category only; ids not found there are
        // dropped.
        val list = categoryChannels()
        val visible = channelIds.mapNotNull { id -> list.firstOrNull { it.id == id } }
        // Example: visible channels at rows 4–9 give last = 9, so rows 10 onward, up to
        // MAX_VISIBLE_CHANNELS of them, are prefetched. If none is visible, nothing is prefetched.
        val last = visible.lastOrNull()?.let(list::indexOf) ?: -1
        val nearby = if (last < 0) emptyList() else list.drop(last + 1).take(EpgCoordinator.MAX_VISIBLE_CHANNELS)
        // The focus channel comes from guide focus if there is one, else from the list selection.
        coordinator?.setChannels(visible, guideFocus?.channelId ?: state?.channelId, nearby)
    }

    override fun onGuideViewportState(viewport: GuideViewportState) {
        guideViewport = viewport
    }

    override fun onGuideTimeViewport(window: EpgWindow) {
        coordinator?.setPresentationWindow(window)
    }

    override fun onGuideHorizontalLevel(level: GuideHorizontalLevel) {
        guideHorizontalLevel = level
    }

    override fun requestAdjacentEpgEvent(
        channelId: String,
        anchor: Instant,
        eventId: String?,
        direction: Int,
        complete: (EpgEvent?) -> Unit,
    ): Boolean = coordinator?.requestAdjacentEvent(channelId, anchor, eventId, direction, complete = complete) == true

    override fun revealAdjacentEpgEvent(event: EpgEvent): Boolean =
        (coordinator?.revealAdjacentEvent(event) == true).also { if (it) changed() }

    /**
     * Without a coordinator there is nothing to cancel.
     */
    override fun cancelAdjacentEpgRequest() {
        coordinator?.cancelAdjacentRequest()
    }

    /**
     * Returns false without a coordinator.
     */
    override fun extendEpgWindow(direction: Int): Boolean = coordinator?.extendWindow(direction) == true

    override fun openGuideCategories(): Boolean {
        // Guide categories open only in guide mode.
        if (state?.liveMode != LiveMode.GUIDE) return false
        guideCategoriesOpen = true
        changed()
        return true
    }

    override fun closeGuideCategories(): Boolean {
        if (!guideCategoriesOpen) return false
        guideCategoriesOpen = false
        changed()
        return true
    }

    /** The historical guide reads the provider's past days; only Stalker portals keep them. */
    override fun enterHistoricalGuide(): Boolean {
        // Refused unless this is a Stalker access and its adapter reports guide history.
        if (media?.protocol != MediaProtocol.STALKER || adapter?.supportsEpgHistory != true) return false
        guideNavigationMode = GuideNavigationMode.HISTORICAL
        changed()
        return true
    }

    override fun exitHistoricalGuide(): Boolean {
        if (guideNavigationMode != GuideNavigationMode.HISTORICAL) return false
        guideNavigationMode = GuideNavigationMode.NORMAL
        // Leaving the historical guide brings the window back to the present.
        coordinator?.resetWindowToNow()
        changed()
        return true
    }

    override fun selectEpgEvent(event: EpgEvent): Boolean {
        if (state == null || channel(event.channelId) == null) return false
        // The coordinator may return a fuller copy of the event; otherwise the given event is
        // kept.
        selectedEpgEvent = coordinator?.resolveEvent(event) ?: event
        changed()
        return true
    }

    override fun closeEpgInfo(): Boolean {
        if (selectedEpgEvent == null) return false
        selectedEpgEvent = null
        changed()
        return true
    }

    /**
     * Live plays the channel; from start and replay need the action that the programme offers,
     * and are resolved on worker through the member backend (Xtream) or the portal (Stalker).
     */
    override fun playEpgProgram(event: EpgEvent, mode: TvPlaybackMode): Boolean {
        // Requires an open access and a channel listed somewhere for the event.
        val media = media ?: return false
        val channel = channel(event.channelId) ?: return false
        // Live needs no catch-up check and goes through the normal channel path.
        if (mode == TvPlaybackMode.LIVE) return playChannel(channel.id)
        val wanted = if (mode == TvPlaybackMode.START_OVER) EpgProgramAction.WATCH_FROM_START else EpgProgramAction.WATCH_REPLAY
        // The offered actions are computed from the channel's current and next programmes, the
        // current instant, catch-up availability, and whether the access is Stalker.
        val actions = design(channel).programActions(event, clock.instant(), catchupPlaybackAvailable, media.protocol == MediaProtocol.STALKER)
        // A mode the programme does not offer is refused before any parental check.
        if (wanted !in actions) return false
        // The programme starts only after the parental decision for its channel allows it.
        allowChannel(channel) { startProgramme(channel, event, mode, restart = false) }
        return true
    }

    /** restart: a recovery of the programme that was playing, which keeps its attempt count. */
    private fun startProgramme(channel: LiveChannel, event: EpgEvent, mode: TvPlaybackMode, restart: Boolean) {
        val media = media ?: return
        val adapter = adapter ?: return
        // A recovery restart keeps the attempt count; a new programme resets it.
        val token = beginPlayback(channel, event to mode, restart)
        // The info panel of the event closes as playback starts.
        selectedEpgEvent = null
        // Example: access 12, channel "ch7", start 3600 and end 7200 in START_OVER during session
        // 4 give "12:ch7:3600:7200:START_OVER:4". Including the session means a new session never
        // matches an old request.
        val key = "${media.accessId}:${channel.id}:${event.startInstant.epochSecond}:${event.endInstant.epochSecond}:$mode:${session}"
        // Published before the task starts, so resolveProgramme on worker finds this request
        // through the @Volatile field.
        programme = Programme(key, token, media, adapter, playbackRecoveryAttempt)
        // Registered so that stop() cancels the resolution. The callbacks step in resolveProgramme
        // removes it.
        tokens += token
        val task = ResolveProgrammeTask(this, key, restart, channel, event, mode)
        // ResolveProgrammeTask reaches resolveProgramme through the companion's
        // resolveProgrammeOnWorker.
        worker.execute { task() }
    }

    /** Runs on worker: the member backend resolves Xtream catch-up, the portal replays a Stalker programme. */
    private fun resolveProgramme(key: String, restart: Boolean, channel: LiveChannel, event: EpgEvent, mode: TvPlaybackMode): PlaybackSource? {
        // A request that has been replaced or cleared before the task runs returns null without
        // any work.
        val request = programme?.takeIf { it.key == key } ?: return null
        if (restart) diagnostics("recovery_resolving", request.attempt, null)
        val result = runCatching {
            // A request cancelled before resolution fails at once, without calling a resolver.
            request.token.throwIfCancelled()
            // Xtream goes through catchupResolver. Every other protocol refreshes replay access,
            // then asks the adapter to prepare the replay.
            if (request.media.protocol == MediaProtocol.XTREAM) {
                catchupResolver(
                    CatchupPlaybackRequest(request.media.accessId, channel.id, event.startInstant.epochSecond, event.endInstant.epochSecond, mode),
                    request.token,
                )
            } else {
                val owner = replayAccessRefresh(request.media.accessId, request.token)
                val source = request.adapter.prepareReplay(channel, event, request.token)
                // Without an adapter context, the source is marked as not live and carries the
                // requested mode.
                val context = source.context ?: PlaybackContext(
                    MediaProtocol.STALKER, channel.id, knownLive = false,
                    resolvedAtElapsedMs = SystemClock.elapsedRealtime(), tvMode = mode,
                )
                PlaybackSource(source.uri, context, owner, source.analytics)
            }
        }
        // The result is applied on callbacks only while this request is still the current
        // programme; deliver() also checks the token.
        callbacks.execute {
            tokens -= request.token
            if (programme === request) deliver(request.token, result)
        }
        // The same result is also returned to the task; a failure gives null.
        return result.getOrNull()
    }

    // ---- Parental control ----

    override fun isCategoryLocked(categoryId: String): Boolean = state != null && parental.categoryLocked(categoryId)

    /**
     * A channel is locked by its own rule or by a rule on its category.
     */
    override fun isChannelLocked(channelId: String): Boolean =
        state != null && (parental.channelLocked(channelId) || channel(channelId)?.categoryId?.let(parental::categoryLocked) == true)

    override fun requestToggleCategoryLock(categoryId: String) {
        // Unknown ids are ignored; toggling needs the PIN.
        if (categories.none { it.id == categoryId }) return
        // The current lock state is read now, and the PIN continuation sets the opposite.
        toggleRule(ParentalRule(ParentalRuleKind.CATEGORY, categoryId), parental.categoryLocked(categoryId))
    }

    override fun requestToggleChannelLock(channelId: String) {
        if (channel(channelId) == null) return
        toggleRule(ParentalRule(ParentalRuleKind.CHANNEL, channelId), parental.channelLocked(channelId))
    }

    private fun toggleRule(rule: ParentalRule, locked: Boolean) {
        // The rule changes only after the PIN is verified.
        prompt {
            parental.setRuleAfterPin(rule, !locked)
            changed()
        }
    }

    /** Asks for the PIN; the continuation runs once, and only while the session is the one that asked. */
    private fun prompt(continuation: () -> Unit) {
        // The session is captured, so a PIN entered after the access changed runs nothing.
        val asked = session
        // Guards against a handler that calls the continuation more than once.
        var fired = false
        val handler = parentalPrompt
        // Without a handler the continuation is dropped and only LOCKED is shown.
        if (handler == null) {
            parentalNotice = LOCKED
            changed()
            return
        }
        handler {
            if (!fired && asked == session) {
                fired = true
                continuation()
            }
        }
    }

    private fun allowCategory(categoryId: String, round: Int = 0, action: () -> Unit) {
        // Round 0 first waits for the adult projection when it is needed, then re-enters at round
        // 1.
        if (round == 0 && parental.needsAdultProjection()) return loadProjection { allowCategory(categoryId, 1, action) }
        // Each re-evaluation raises the round, which bounds the loads in decide.
        decide(parental.categoryDecision(categoryId), round, action) { allowCategory(categoryId, round + 1, action) }
    }

    private fun allowChannel(channel: LiveChannel, round: Int = 0, action: () -> Unit) {
        // Same rounds as allowCategory, with the decision taken for both the channel and its
        // category.
        if (round == 0 && parental.needsAdultProjection()) return loadProjection { allowChannel(channel, 1, action) }
        decide(parental.decision(channel.id, channel.categoryId), round, action) { allowChannel(channel, round + 1, action) }
    }

    /** Allowed runs the action; locks ask for the PIN; missing memberships are loaded, then asked again. */
    private fun decide(decision: LiveParentalDecision, round: Int, action: () -> Unit, again: () -> Unit) {
        // Every decision clears the previous notice before setting its own.
        parentalNotice = null
        when (decision) {
            LiveParentalDecision.Allowed -> action()
            is LiveParentalDecision.Locked -> prompt {
                // Grants the locking rules after the PIN, then runs the action.
                parental.grantAfterPin(decision.rules)
                action()
            }
            // A changed source is confirmed with the PIN and then evaluated again rather than
            // allowed outright.
            LiveParentalDecision.SourceChanged -> prompt {
                parental.confirmSourceAfterPin()
                again()
            }
            is LiveParentalDecision.MembershipRequired ->
                if (round < 3) loadMemberships(decision.categoryIds, again) else parentalNotice = CHECKING
            // Loads are retried while round is below 3. Example: round 0 loads the projection,
            // rounds 1 and 2 may load memberships, and round 3 only shows CHECKING.
            LiveParentalDecision.ProjectionRequired -> if (round < 3) loadProjection(again) else parentalNotice = CHECKING
            // An unavailable control shows its notice, and the action never runs.
            LiveParentalDecision.Unavailable -> parentalNotice = UNAVAILABLE
        }
        changed()
    }

    /** Records which channels the locked categories hold, so that a channel listed in one is locked too. */
    private fun loadMemberships(categoryIds: Set<String>, then: () -> Unit) {
        val adapter = adapter ?: return
        // The scope is captured before the load, so memberships are recorded against the scope
        // that asked.
        val scope = parental.scopeKey()
        // Already listed categories reuse their channels. Only unlisted ones load on worker, and
        // unknown ids record an empty membership.
        val wanted = categoryIds.associateWith { id -> categories.firstOrNull { it.id == id } to loaded[id] }
        // The CHECKING notice stays until the load succeeds or fails.
        parentalNotice = CHECKING
        background(work = { token ->
            wanted.mapValues { (_, known) ->
                known.second ?: known.first?.let { adapter.loadChannels(it, token) }.orEmpty()
            }
        }) { result ->
            result.onSuccess { memberships ->
                memberships.forEach { (id, channels) -> parental.recordMembership(id, channels.map { it.id }.toSet(), scope) }
                // On success the notice clears and the decision is evaluated again; on failure it
                // becomes UNAVAILABLE.
                parentalNotice = null
                then()
            }.onFailure { parentalNotice = UNAVAILABLE }
            changed()
        }
    }

    /** Reads the access's adult categories and channels from the member backend; then runs after it. */
    private fun loadProjection(then: (() -> Unit)? = null) {
        val media = media ?: return
        // The continuation is queued even while a load runs, and then runs with that load's
        // waiters.
        then?.let(projectionWaiters::add)
        // Only one projection load runs at a time.
        if (projectionLoading) return
        // When no projection is needed, the waiters run at once.
        if (!parental.needsAdultProjection()) return runProjectionWaiters()
        val scope = parental.scopeKey()
        projectionLoading = true
        // The parental control is told the load began for this scope; the result or the failure is
        // reported against the same scope.
        parental.beginAdultProjection(scope)
        background(work = { adultCatalogue(media.accessId) }) { result ->
            projectionLoading = false
            // Waiters run after a failure too, so their next decision sees the failed projection.
            result.onSuccess { parental.setAdultProjection(it, scope) }.onFailure { parental.markAdultProjectionFailed(scope) }
            runProjectionWaiters()
            changed()
        }
    }

    private fun runProjectionWaiters() {
        // A copy is taken and the list cleared before running, so a waiter that calls
        // loadProjection again queues into a fresh list.
        val waiting = projectionWaiters.toList()
        projectionWaiters.clear()
        waiting.forEach { it() }
    }
}
