/*
 * Drives RealLiveController through a logged-in member session. setup logs in, selects the Xtream
 * access and builds the controller with file and Android stores, executors and backend APIs in
 * mediaDesign(). The controller and the favorites repository post their callbacks to the
 * Robolectric main looper. Tests therefore advance it with until(), which idles the looper clock
 * in steps and sleeps briefly so worker threads can finish. Diagnostics lines, search projections,
 * guide samples and parental prompts are collected in lists for assertions. A prompt is answered
 * by verifying the PIN and running its callback.
 */
package biz.alvavan.universalplayer.media.live

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import biz.alvavan.universalplayer.ChannelZapper
import biz.alvavan.universalplayer.FirstFrameReporter
import biz.alvavan.universalplayer.GoLiveAction
import biz.alvavan.universalplayer.PlaybackStateReporter
import biz.alvavan.universalplayer.api.AdultLiveApi
import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.CatchupPlaybackApi
import biz.alvavan.universalplayer.api.CatchupPlaybackOwner
import biz.alvavan.universalplayer.api.CatchupProviderUri
import biz.alvavan.universalplayer.api.HttpMemberApi
import biz.alvavan.universalplayer.api.HttpsMemberTransport
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.api.StalkerReplayAuthorization
import biz.alvavan.universalplayer.media.design.LiveMode
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.design.programActions
import biz.alvavan.universalplayer.media.epg.AndroidEpgStore
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgProgramAction
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.StalkerEpgTimeDiagnostics
import biz.alvavan.universalplayer.media.favorites.FavoriteScheduler
import biz.alvavan.universalplayer.media.favorites.FavoriteTask
import biz.alvavan.universalplayer.media.favorites.FavoritesRepository
import biz.alvavan.universalplayer.media.favorites.FileFavoriteCacheStore
import biz.alvavan.universalplayer.media.player.LivePlaybackDiagnostics
import biz.alvavan.universalplayer.parental.LiveParentalControl
import biz.alvavan.universalplayer.parental.ParentalAccountSession
import biz.alvavan.universalplayer.parental.PinResult
import biz.alvavan.universalplayer.session.MemberSessionCoordinator
import biz.alvavan.universalplayer.session.MemberSessionStore
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled
import biz.alvavan.universalplayer.session.StoredMemberCredential
import biz.alvavan.universalplayer.ui.ServiceNavigation
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIns

/**
 * The live controller's jobs against the stand-in member backend and Xtream provider (access 11),
 * with the controller built as PocApplication.mediaDesign builds it; PocApplication itself doesn't
 * compile yet, so mediaDesign() below repeats its construction (switch to it once it does).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealLiveControllerJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the JSON lines emitted by the playback diagnostics. job2 extracts their "event" fields
     * to check the recovery sequence.
     */
    private val diagnostics = CopyOnWriteArrayList<String>()
    /**
     * Holds every channel id handed to the search projection observer. job1 waits until it covers
     * all eight channels.
     */
    private val projected = CopyOnWriteArrayList<String>()
    /**
     * Holds the millisecond figures passed to guideSample. job3 expects exactly one after the
     * first guide load.
     */
    private val guideSamples = CopyOnWriteArrayList<Long>()
    /**
     * Holds parental prompt callbacks in arrival order. pin() runs and removes the oldest one.
     */
    private val prompts = mutableListOf<() -> Unit>()
    private lateinit var controller: SessionController
    private lateinit var favorites: FavoritesRepository
    private lateinit var parental: LiveParentalControl
    private lateinit var live: RealLiveController

    @Before
    fun start() {
        StandIns.start()
        StandIns.reset()
        // The session controller gets this executor for both of its executor slots, so its work
        // runs inline and login and selectAccess return their results directly.
        val direct = Executor { it.run() }
        // Keeps the member credential in memory only, so every run starts without a saved session.
        val store = object : MemberSessionStore {
            var value: StoredMemberCredential? = null
            override fun read() = value
            override fun write(value: StoredMemberCredential) { this.value = value }
            override fun clear() { value = null }
        }
        val client = HttpMemberApi("https://backend.example/cartadmin", "com.example.app", "1.0.6", Build.MODEL)
        // A new random UUID string is passed on every run.
        controller = SessionController(MemberSessionCoordinator(client, store, UUID.randomUUID().toString()), direct, direct, false)
        controller.restoreSession()
        // && stops at a failed login, so selectAccess runs only for a logged-in member.
        assertTrue(controller.login(StandIns.MEMBER_LOGIN, StandIns.MEMBER_PASSWORD) && controller.selectAccess(StandIns.XTREAM_ACCESS_ID))
        live = mediaDesign()
        // Each parental prompt is captured instead of shown, so tests decide when the PIN is
        // given.
        live.setParentalPromptHandler { prompts += it }
    }

    @After
    fun stop() = live.close()

    /** PocApplication.mediaDesign with its collaborators; analytics and search are recorders here. */
    private fun mediaDesign(): RealLiveController {
        val main = Handler(Looper.getMainLooper())
        parental = LiveParentalControl(context)
        favorites = FavoritesRepository(
            cache = FileFavoriteCacheStore(File(context.noBackupFilesDir, "player-state/favorites")),
            privateStore = AndroidPrivateFavoritesStore(context),
            worker = Executors.newSingleThreadExecutor { Thread(it, "favorite-state") },
            callbacks = Executor { main.post(it) },
            scheduler = FavoriteScheduler { delay, action ->
                val runnable = Runnable { action() }
                // Favorite timers are delayed posts on the main looper, so they fire only when
                // until() advances its clock. The returned task removes the post again.
                main.postDelayed(runnable, delay)
                FavoriteTask { main.removeCallbacks(runnable) }
            },
            localWorker = Executors.newSingleThreadExecutor { Thread(it, "favorite-local") },
        )
        val liveDiagnostics = LivePlaybackDiagnostics.create(true) { diagnostics += it }
        // Stalker guide-time diagnostics are created disabled, and the factory receives a lambda
        // that creates them.
        val factory = LiveAdapterFactory { StalkerEpgTimeDiagnostics.create(false) { Log.i("UniversalEpgTime", it) } }
        // The adapter is built from the selected media's protocol and its private config, which
        // must be present. It receives a fixed serial, and the last flag is true only for an
        // Xtream access whose service key is mtb_ultimate.
        return RealLiveController(adapterProvider = { media -> factory.create(media.protocol, requireNotNull(media.privateConfig), "123E4567E89B1", media.serviceKey == "mtb_ultimate" && media.protocol == MediaProtocol.XTREAM) },
            worker = Executors.newSingleThreadExecutor(),
            callbacks = Executor { main.post(it) },
            favorites = AndroidPrivateFavoritesStore(context),
            browseScheduler = CategoryBrowseScheduler { delayMillis, action ->
                val r = Runnable { action() }
                // Category browse passes are delayed main-looper posts as well. job1's two-second
                // steps are what let the background pass run.
                main.postDelayed(r, delayMillis)
                CategoryBrowseTask { main.removeCallbacks(r) }
            },
            epgWorker = Executors.newFixedThreadPool(4) { Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); it.run() }, "epg-provider") },
            epgStore = AndroidEpgStore(context),
            epgStoreWorker = Executors.newSingleThreadExecutor(),
            epgCompactWorker = Executors.newSingleThreadExecutor { Thread(it, "epg-storage") },
            epgCatalogueWorker = Executors.newSingleThreadExecutor { Thread(it, "epg-catalogue") },
            lastLiveStore = FileLastLiveStore(File(context.noBackupFilesDir, "last-live")),
            epgDiagnostics = EpgDiagnostics.create(false) { Log.i("UniversalEpg", it) },
            diagnostics = { event, attempt, context -> liveDiagnostics.emit(context, event, mapOf("recovery_attempt" to attempt, "resolver" to if (context?.protocol == MediaProtocol.STALKER) "create_link" else "live_adapter")) },
            favoriteRepository = favorites,
            recentChannels = LocalRecentChannelsStore(context),
            parental = parental,
            adultCatalogue = { id ->
                val principal = controller.playerStatePrincipal() ?: throw SessionOperationCancelled()
                controller.playerStateRequest(principal, id) { backend ->
                    AdultLiveApi(baseUrl = "https://backend.example/cartadmin", transport = HttpsMemberTransport()).load(backend, id)
                }
            },
            parentalContext = { controller.playerStatePrincipal()?.let { ParentalAccountSession(it, controller.accountEpoch()) } },
            catchupResolver = { request, cancellation ->
                cancellation.throwIfCancelled()
                val principal = controller.playerStatePrincipal() ?: throw SessionOperationCancelled()
                val catchupAccount = CatchupPlaybackOwner(controller, principal, request.accessId, controller.accountEpoch())
                catchupAccount.checkCurrent()
                val playback = controller.playerStateRequest(principal, request.accessId) { backend ->
                    cancellation.throwIfCancelled()
                    // The resolver checks cancellation and whether the account is current both
                    // before and after this backend call, whose response is capped at 16 × 1024
                    // bytes. It then attaches the owner to the source so playback can check the
                    // account again later.
                    CatchupPlaybackApi(baseUrl = "https://backend.example/cartadmin", transport = HttpsMemberTransport(maxResponseBytes = 16 * 1024)).resolve(backend, request)
                }
                cancellation.throwIfCancelled()
                catchupAccount.checkCurrent()
                PlaybackSource(playback.uri, playback.context, catchupAccount)
            },
            replayAccessRefresh = { accessId, cancellation ->
                StalkerReplayAuthorization(controller, HttpMemberApi(baseUrl = "https://backend.example/cartadmin", appPackage = "com.example.app", appVersion = "1.0.6", deviceName = Build.MODEL, transport = HttpsMemberTransport())).authorize(accessId, cancellation)
            },
            guideSample = { _, ms -> guideSamples += ms },
        ).also { it.setSearchProjectionObserver { _, _, _, channels -> projected += channels.map(LiveChannel::id) } }
    }

    /** Runs the main looper (and its delayed posts, by advancing its clock) until the condition holds. */
    private fun until(step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
        // The wait is limited to 30 seconds of wall-clock time, written in nanoseconds.
        val end = System.nanoTime() + 30_000_000_000
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            // idleFor moves the paused main looper's clock forward by step and runs every post
            // that becomes due, including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // The short sleep lets background executors finish and post their results before the
            // next idle.
            Thread.sleep(10)
        }
    }

    private fun opened() {
        // openMenu returns whether the menu opened for the current session state. Channels then
        // arrive asynchronously.
        assertTrue(live.openMenu(controller.state))
        until { live.channels().isNotEmpty() }
    }

    private fun pastProgramme(channelId: String): EpgEvent {
        // Widens the guide's time viewport to 11 hours back and 1 hour ahead and puts the channel
        // in view. The wait then returns the latest programme that ended more than two minutes
        // ago.
        live.onGuideTimeViewport(EpgWindow(Instant.now().minusSeconds(11 * 3600), Instant.now().plusSeconds(3600)))
        live.onGuideViewport(listOf(channelId))
        until { live.epg(channelId).events.any { it.endInstant < Instant.now().minusSeconds(120) } }
        return live.epg(channelId).events.last { it.endInstant < Instant.now().minusSeconds(120) }
    }

    @Test
    fun job1_openingAnAccessListsCategoriesAndChannelsAndTheLastContextComesBack() {
        // The last lambda supplies the saved context to restore, and none is given here.
        val navigation = ServiceNavigation(live, { false }, { true }, { null })
        assertTrue(navigation.openMenu(controller.state))
        assertTrue(live.state!!.menuOpen)
        assertEquals(MediaSection.entries, live.menuItems())
        until { live.channels().isNotEmpty() }
        // The category list comes from the provider, including the adult category.
        assertEquals(listOf("News", "Sports", "Kids", "Documentary", "After Dark"), live.catalogue.categories.map { it.name })
        assertTrue(live.chooseSection(MediaSection.LIVE) && live.chooseCategory("2"))
        until { live.channels().map { it.name } == listOf("Stadium One", "Trackside") }
        assertTrue(live.selectChannel("202") && live.setLiveMode(LiveMode.GUIDE))
        // The background pass lists the other categories and hands every channel to search.
        until(Duration.ofSeconds(2)) { projected.toSet().size == 8 }

        // The context saved before leaving is handed to a new ServiceNavigation, and live.state is
        // null in between.
        val saved = navigation.contextToSave()!!
        assertTrue(navigation.myAccess(controller.state))
        assertNull(live.state)
        assertTrue(ServiceNavigation(live, { false }, { true }, { saved }).openMenu(controller.state))
        until { live.channels().isNotEmpty() }
        val state = live.state!!
        // Restoring the context brings back the section, category, channel and guide mode with the
        // menu closed.
        assertEquals(listOf(false, MediaSection.LIVE, "2", "202", LiveMode.GUIDE), listOf(state.menuOpen, state.section, state.categoryId, state.channelId, state.liveMode))
    }

    @Test
    fun job2_playZapRecoverAndGoLive() {
        opened()
        assertTrue(live.playChannel("101"))
        until { live.playback != null }
        // The live address joins the provider host, /live/, the username, the password and the
        // stream id.
        assertEquals("https://xtream.standin/live/tv-viewer-4821/Kp7wX2q9Lm/101", live.playback!!.uri)
        val zap = ChannelZapper(live)
        // Starting on 101 with two channels, +1 gives 102, +1 wraps to 101, and -1 wraps back to
        // 102.
        for ((direction, expected) in listOf(1 to "102", 1 to "101", -1 to "102")) {
            assertTrue(zap(direction))
            until { live.playback?.uri?.endsWith("/$expected") == true }
        }
        // An error after the first frame resolves the channel again.
        val failed = live.playback!!
        // Reporting the first frame before the error makes it a recovery case. The last test shows
        // that an error without a first frame is not retried.
        FirstFrameReporter(live)(failed)
        PlaybackStateReporter(live)(failed, MediaPlaybackStatus.ERROR)
        assertEquals(1, live.playbackRecoveryAttempt)
        until { live.playback != null && live.playback !== failed }
        assertTrue(live.playback!!.uri.endsWith("/102"))
        // Diagnostics record exactly these four stages for a single successful recovery.
        assertEquals(listOf("recovery_scheduled", "recovery_start", "recovery_resolving", "recovery_resolved"),
            diagnostics.map { Regex("\"event\":\"([a-z_]+)\"").find(it)!!.groupValues[1] })
        // Back to live from a replay.
        assertTrue(live.playEpgProgram(pastProgramme("102"), TvPlaybackMode.ARCHIVE))
        until { live.playback?.context?.tvMode == TvPlaybackMode.ARCHIVE }
        assertTrue(GoLiveAction(live)())
        until { live.playback?.context?.tvMode == TvPlaybackMode.LIVE }
        // Going live keeps the channel, 102, and returns to its live address.
        assertTrue(live.playback!!.uri.endsWith("/live/tv-viewer-4821/Kp7wX2q9Lm/102"))
    }

    @Test
    fun job3_guideEventsProgrammeActionsAndXtreamCatchup() {
        opened()
        assertTrue(live.setLiveMode(LiveMode.GUIDE))
        live.onGuideViewport(listOf("101", "102"))
        until { live.epg("101").events.isNotEmpty() && live.epg("102").events.isNotEmpty() }
        // Loading guides for both channels in view produces a single guide sample.
        assertEquals(1, guideSamples.size)
        val now = Instant.now()
        val news = live.channels().first { it.id == "101" }
        val current = live.epg("101").events.first { it.startInstant <= now && now < it.endInstant }
        val past = pastProgramme("101")
        assertEquals(current.title, news.now.title)
        assertTrue(live.catchupPlaybackAvailable)
        // The current programme lists WATCH_LIVE first, and a finished one offers only
        // WATCH_REPLAY.
        assertEquals(EpgProgramAction.WATCH_LIVE, news.programActions(current, now, true).first())
        assertEquals(listOf(EpgProgramAction.WATCH_REPLAY), news.programActions(past, now, true))

        assertTrue(live.selectEpgEvent(past))
        assertEquals(past, live.selectedEpgEvent)
        assertTrue(live.playEpgProgram(past, TvPlaybackMode.ARCHIVE))
        until { live.playback != null }
        // The duration is in whole minutes, rounded up: 1800 s gives (1800 + 59) / 60 = 30, and
        // 1801 s gives 31.
        val minutes = (past.endInstant.epochSecond - past.startInstant.epochSecond + 59) / 60
        // The programme start is formatted in UTC as year-month-day:hour-minute, as the timeshift
        // address expects.
        val wall = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(java.time.ZoneOffset.UTC).format(past.startInstant)
        assertEquals("https://xtream.standin/timeshift/tv-viewer-4821/Kp7wX2q9Lm/$minutes/$wall/101.ts", live.playback!!.uri)
        assertEquals(TvPlaybackMode.ARCHIVE, live.playback!!.context!!.tvMode)
        assertNull(live.epgPlaybackNotice)
        // A programme that offers no replay starts nothing.
        val future = current.copy(startInstant = current.endInstant, endInstant = current.endInstant.plusSeconds(1800))
        assertFalse(live.playEpgProgram(future, TvPlaybackMode.ARCHIVE))
    }

    @Test
    fun job4_favoritesLocksAndAdultCategories() {
        // The repository is bound to the session before the menu opens, so it loads this access's
        // favorites.
        favorites.bindAuthorization(controller, controller.state.media)
        opened()
        until { favorites.status.loading.not() }
        assertTrue(live.toggleFavorite("101"))
        // The controller state changes at once, while the repository and the private store catch
        // up asynchronously.
        assertEquals(setOf("101"), live.state!!.favorites)
        // The repository key combines section, protocol and channel id, and pending 0 means no
        // write is outstanding.
        until { favorites.isFavorite("live:xtream:101") && favorites.status.pending == 0 }
        until { AndroidPrivateFavoritesStore(context).load(11, MediaProtocol.XTREAM) == setOf("101") }

        // Verifies the configured PIN and then runs the oldest captured prompt, as a user
        // answering it would.
        val pin = { assertEquals(PinResult.VALID, parental.verifyPin("0000")); prompts.removeAt(0)() }
        // Toggling a lock needs a prompt first, so the lock only takes effect after pin().
        live.requestToggleChannelLock("102")
        pin()
        assertTrue(live.isChannelLocked("102") && !live.isChannelLocked("101"))
        // A locked channel asks for the PIN, and plays once it was given.
        assertTrue(live.playChannel("102"))
        until { prompts.isNotEmpty() }
        // A locked channel stays unplayed while its prompt is open.
        assertNull(live.playback)
        pin()
        until { live.playback?.uri?.endsWith("/102") == true }

        // With adult protection on, the backend's adult category is locked until the PIN is given.
        assertTrue(parental.setAutoAfterPin(true))
        // With adult protection on, choosing category 9 raises a prompt but keeps category 1
        // selected until the PIN is given.
        assertTrue(live.chooseCategory("9"))
        until { prompts.isNotEmpty() }
        assertTrue(live.isCategoryLocked("9") && !live.isCategoryLocked("1"))
        assertEquals("1", live.state!!.categoryId)
        pin()
        until { live.channels().map { it.name } == listOf("Velvet Night") }
    }

    @Test
    fun stalkerReplayIsAuthorisedByTheMemberBackendFirst() {
        // Switches the session to the Stalker access before the controller is opened.
        assertTrue(controller.backToAccesses() && controller.selectAccess(StandIns.STALKER_ACCESS_ID))
        opened()
        assertTrue(live.catchupPlaybackAvailable && live.chooseCategory("1") && live.setLiveMode(LiveMode.GUIDE))
        until { live.channels().any { it.id == "101" } }
        // The anchor is three hours in the past. The viewport runs from eight hours before it to
        // one hour ahead, and focusing at the anchor pulls in archived programmes.
        val anchor = Instant.now().minusSeconds(3 * 3600)
        live.onGuideTimeViewport(EpgWindow(anchor.minusSeconds(8 * 3600), Instant.now().plusSeconds(3600)))
        live.onGuideViewport(listOf("101"))
        live.onGuideFocus("101", anchor, null)
        until { live.epg("101").events.any { it.markArchive == true } }
        // Only events marked as archived are replay candidates for Stalker.
        val past = live.epg("101").events.last { it.markArchive == true }
        assertTrue(live.playEpgProgram(past, TvPlaybackMode.ARCHIVE))
        until { live.playback != null }
        // The replay address ends with the programme's event id under /archive/.
        assertTrue(live.playback!!.uri.endsWith("/archive/${past.eventId}.ts"))
        assertEquals(TvPlaybackMode.ARCHIVE, live.playback!!.context!!.tvMode)
        // The source carries an owner, and checkCurrent confirms that the account which authorised
        // the replay is still the current one.
        live.playback!!.owner!!.checkCurrent()
    }

    @Test
    fun recoveryGivesUpAfterThreeAttemptsAndAFirstErrorIsNotRetried() {
        opened()
        live.playChannel("101")
        until { live.playback != null }
        // The error comes before any first frame, so no recovery starts and the status stays
        // ERROR.
        PlaybackStateReporter(live)(live.playback!!, MediaPlaybackStatus.ERROR)
        assertEquals(0, live.playbackRecoveryAttempt)
        assertEquals(MediaPlaybackStatus.ERROR, live.playbackStatus)
        // Each ENDED report schedules the next attempt, counting 1 to 3, and each retry is awaited
        // in 500 ms looper steps.
        repeat(3) { attempt ->
            val source = live.playback!!
            PlaybackStateReporter(live)(source, MediaPlaybackStatus.ENDED)
            assertEquals(attempt + 1, live.playbackRecoveryAttempt)
            until(Duration.ofMillis(500)) { live.playback != null && live.playback !== source }
        }
        // A fourth ending exceeds three attempts, so recovery stops, the status becomes ERROR and
        // "recovery_exhausted" is logged.
        PlaybackStateReporter(live)(live.playback!!, MediaPlaybackStatus.ENDED)
        assertEquals(MediaPlaybackStatus.ERROR, live.playbackStatus)
        assertTrue(diagnostics.last().contains("recovery_exhausted"))
    }

    @Test
    fun catchupAddressesMustBeTheProvidersTimeshiftPath() {
        val good = "https://xtream.standin/timeshift/u%20x/p/31/2026-03-02:10-00/101.ts"
        // The unchanged address passes with these arguments, and validate returns without
        // throwing.
        CatchupProviderUri.validate(good, 1800, 20, "backend.example")
        // Each variant changes one thing and must fail with ApiFailure: the member host equals the
        // provider host, a private IPv4 host, a different host, an encoded slash in the username,
        // 30 minutes instead of 31, hour 25, or /live/ instead of /timeshift/.
        for ((address, member) in listOf(
            good to "xtream.standin",
            good.replace("xtream.standin", "192.168.1.4") to "backend.example",
            good.replace("xtream.standin", "tv.example") to "backend.example",
            good.replace("u%20x", "u%2Fx") to "backend.example",
            good.replace("/31/", "/30/") to "backend.example",
            good.replace("10-00", "25-00") to "backend.example",
            good.replace("/timeshift/", "/live/") to "backend.example",
        )) {
            assertTrue(address, runCatching { CatchupProviderUri.validate(address, 1800, 20, member) }.exceptionOrNull() is ApiFailure)
        }
    }
}
