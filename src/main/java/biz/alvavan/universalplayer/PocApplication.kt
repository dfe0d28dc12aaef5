/*
 * Builds the app's component graph as lazily created properties, each with its own single-thread
 * or small-pool executors for background work and an Executor that posts results to the main
 * looper's Handler. Nearly every component reaches the session through the controller getter,
 * which prefers controllerForInstrumentation and otherwise builds persistentController and starts
 * restoring its session on first access. When controllerForInstrumentation is set, network
 * transports are replaced by ones whose every call throws ApiFailure.transport(), and device
 * identity updates are skipped. Two small files under noBackupFilesDir hold a UUID installation id
 * and a 13-character serial, each written once through AtomicFile and checked on every later read.
 */
package biz.alvavan.universalplayer

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.AtomicFile
import android.util.Log
import biz.alvavan.universalplayer.account.AccountStateController
import biz.alvavan.universalplayer.account.LoginFlowController
import biz.alvavan.universalplayer.account.RegistrationController
import biz.alvavan.universalplayer.account.SupportController
import biz.alvavan.universalplayer.account.SupportScheduler
import biz.alvavan.universalplayer.account.SupportTask
import biz.alvavan.universalplayer.analytics.AndroidAnalytics
import biz.alvavan.universalplayer.analytics.androidDeviceIdentity
import biz.alvavan.universalplayer.api.AccountApi
import biz.alvavan.universalplayer.api.AccountHttpApi
import biz.alvavan.universalplayer.api.AdultLiveApi
import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.CatchupPlaybackApi
import biz.alvavan.universalplayer.api.CatchupPlaybackOwner
import biz.alvavan.universalplayer.api.HttpMemberApi
import biz.alvavan.universalplayer.api.HttpsMemberTransport
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.api.MemberTransport
import biz.alvavan.universalplayer.api.StalkerReplayAuthorization
import biz.alvavan.universalplayer.media.epg.AndroidEpgStore
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.StalkerEpgTimeDiagnostics
import biz.alvavan.universalplayer.media.favorites.FavoriteScheduler
import biz.alvavan.universalplayer.media.favorites.FavoriteTask
import biz.alvavan.universalplayer.media.favorites.FavoritesRepository
import biz.alvavan.universalplayer.media.favorites.FileFavoriteCacheStore
import biz.alvavan.universalplayer.media.library.AndroidLibraryCatalogueStore
import biz.alvavan.universalplayer.media.library.LibraryArtworkView
import biz.alvavan.universalplayer.media.library.LibraryController
import biz.alvavan.universalplayer.media.library.LibraryRuntimeDiagnostics
import biz.alvavan.universalplayer.media.library.LibrarySyncScheduler
import biz.alvavan.universalplayer.media.live.AndroidPrivateFavoritesStore
import biz.alvavan.universalplayer.media.live.CategoryBrowseScheduler
import biz.alvavan.universalplayer.media.live.CategoryBrowseTask
import biz.alvavan.universalplayer.media.live.FileLastLiveStore
import biz.alvavan.universalplayer.media.live.LiveAdapterFactory
import biz.alvavan.universalplayer.media.live.LocalRecentChannelsStore
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.RealLiveController
import biz.alvavan.universalplayer.media.player.LivePlaybackDiagnostics
import biz.alvavan.universalplayer.media.progress.AndroidProgressRepository
import biz.alvavan.universalplayer.media.search.AndroidSearchIndex
import biz.alvavan.universalplayer.media.search.SearchCoordinator
import biz.alvavan.universalplayer.media.search.SearchV2Scheduler
import biz.alvavan.universalplayer.media.search.SearchV2Task
import biz.alvavan.universalplayer.parental.LiveParentalControl
import biz.alvavan.universalplayer.parental.ParentalAccountSession
import biz.alvavan.universalplayer.parental.ParentalScope
import biz.alvavan.universalplayer.session.AndroidKeystoreMemberSessionStore
import biz.alvavan.universalplayer.session.MemberSessionCoordinator
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Nothing is built in onCreate; each property is created on its first read through Kotlin's
 * synchronized lazy, so the order in which callers touch them decides construction order, and the
 * instrumentation fields are read only at that moment.
 */
internal class PocApplication : Application() {
    /**
     * Must be assigned before anything reads controller or a lazy component that captures it; once
     * set, controller returns it and persistentController is never built.
     */
    internal var controllerForInstrumentation: SessionController? = null
    internal var accountApiForInstrumentation: AccountApi? = null
    /**
     * The controller is passed as a lambda, so analytics reads the current controller at each use
     * rather than the one that existed when analytics was built.
     */
    val analytics by lazy { AndroidAnalytics(this, { controller }, { controllerForInstrumentation != null }) }
    /**
     * Unlike analytics, this reads controller once at first access and stays bound to whichever
     * controller existed then.
     */
    private val deviceIdentity by lazy { androidDeviceIdentity(this, controller) }
    /**
     * Skipped entirely while controllerForInstrumentation is set, so deviceIdentity is never built
     * then; otherwise any Exception, including one thrown while the lazy value is first built, is
     * swallowed, and because a failed lazy initializer is not cached the next call tries again.
     */
    internal fun deviceIdentityForeground(active: Boolean) {
        if (controllerForInstrumentation == null) {
            try {
                deviceIdentity.foreground(active)
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }
    val parental by lazy { LiveParentalControl(this) }
    /**
     * Resolved once: an injected accountApiForInstrumentation wins; with only
     * controllerForInstrumentation set, every request fails with ApiFailure.transport(); otherwise
     * the default transport is used. Setting either field after the first read changes nothing
     * here.
     */
    private val accountApi by lazy {
        accountApiForInstrumentation ?: if (controllerForInstrumentation != null) {
            AccountHttpApi(
                baseUrl = "https://backend.example/cartadmin",
                transport = MemberTransport { throw ApiFailure.transport() },
            )
        } else {
            AccountHttpApi(baseUrl = "https://backend.example/cartadmin")
        }
    }
    /**
     * The guard lambda reads live session state each time it is asked, so draft orientation can
     * start only while logged out, not restoring a session and not busy; work runs on the
     * account-orientation thread and results are posted to the main looper.
     */
    val loginFlow by lazy {
        val main = Handler(Looper.getMainLooper())
        val worker = Executors.newSingleThreadExecutor { Thread(it, "account-orientation") }
        LoginFlowController(
            api = accountApi,
            installationId = ::installationId,
            appPackage = "com.example.app",
            canStart = {
                !controller.state.loggedIn && !controller.state.restoringSession && !controller.state.busy
            },
            worker = worker,
            main = Executor { main.post(it) },
        )
    }
    /**
     * Registration, account state and support each own a separate worker thread, so their requests
     * do not queue behind one another, while all share accountApi and controller.
     */
    val registration by lazy {
        val main = Handler(Looper.getMainLooper())
        val worker = Executors.newSingleThreadExecutor { Thread(it, "account-registration") }
        RegistrationController(accountApi, controller, worker, Executor { main.post(it) })
    }
    val accountState by lazy {
        val main = Handler(Looper.getMainLooper())
        val worker = Executors.newSingleThreadExecutor { Thread(it, "account-state") }
        AccountStateController(controller, accountApi, worker, Executor { main.post(it) })
    }
    val support by lazy {
        val main = Handler(Looper.getMainLooper())
        SupportController(
            session = controller,
            api = accountApi,
            worker = Executors.newSingleThreadExecutor { Thread(it, "account-support") },
            main = Executor { main.post(it) },
            scheduler = SupportScheduler { delay, action ->
                val runnable = Runnable { action() }
                // The returned SupportTask removes this exact Runnable, so cancelling before the
                // delay elapses stops the action and cancelling after it ran does nothing; the
                // favorites and search schedulers below follow the same pattern.
                main.postDelayed(runnable, delay)
                SupportTask { main.removeCallbacks(runnable) }
            },
        )
    }
    /**
     * Progress and the favorites cache live under noBackupFilesDir/player-state, a directory
     * Android leaves out of automatic backup.
     */
    val progress by lazy { AndroidProgressRepository(File(noBackupFilesDir, "player-state/progress")) }
    /**
     * Two separate single-thread workers, favorite-state and favorite-local, are handed over;
     * mediaDesign reuses this same repository instance rather than building its own.
     */
    val favorites by lazy {
        val main = Handler(Looper.getMainLooper())
        FavoritesRepository(
            cache = FileFavoriteCacheStore(File(noBackupFilesDir, "player-state/favorites")),
            privateStore = AndroidPrivateFavoritesStore(this),
            worker = Executors.newSingleThreadExecutor { Thread(it, "favorite-state") },
            callbacks = Executor { main.post(it) },
            scheduler = FavoriteScheduler { delay, action ->
                val runnable = Runnable { action() }
                main.postDelayed(runnable, delay)
                FavoriteTask { main.removeCallbacks(runnable) }
            },
            localWorker = Executors.newSingleThreadExecutor { Thread(it, "favorite-local") },
        )
    }
    internal val searchIndex by lazy { AndroidSearchIndex(this) }
    /**
     * Kept as its own property so search receives this same thread as its indexWorker; the
     * background priority is set inside the thread body, so it applies to the thread that runs the
     * queued tasks.
     */
    internal val searchIndexWorker by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread({ Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); runnable.run() }, "search-index")
        }
    }
    /**
     * Diagnostics are discarded. Live projection results arrive through the observer that
     * mediaDesign registers, which reads search only when it fires, so search is built on the
     * first such result if nothing built it earlier.
     */
    val search by lazy {
        val main = Handler(Looper.getMainLooper())
        SearchCoordinator(
            index = searchIndex,
            localWorker = Executors.newSingleThreadExecutor { Thread(it, "search-local") },
            providerWorker = Executors.newSingleThreadExecutor { Thread(it, "search-provider") },
            indexWorker = searchIndexWorker,
            main = Executor { main.post(it) },
            scheduler = SearchV2Scheduler { delay, action ->
                val runnable = Runnable { action() }
                main.postDelayed(runnable, delay)
                SearchV2Task { main.removeCallbacks(runnable) }
            },
            diagnostics = {},
        )
    }
    /**
     * With 2 threads and a queue of 48, at most 50 artwork tasks are held at once; the 51st
     * concurrent submission throws RejectedExecutionException from AbortPolicy. parentalScope
     * yields a key only when playerStatePrincipal is non-null and current media exists, and
     * parentalContext pairs that principal with accountEpoch.
     */
    val library by lazy {
        val main = Handler(Looper.getMainLooper())
        LibraryController(
            worker = Executors.newSingleThreadExecutor { runnable ->
                Thread({ Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); runnable.run() }, "library-catalogue")
            },
            main = Executor { main.post(it) },
            store = AndroidLibraryCatalogueStore(this, timing = {}),
            io = Executors.newSingleThreadExecutor(),
            // Two artwork threads behind a bounded queue; work beyond its
            // capacity is rejected.
            artworkWorker = ThreadPoolExecutor(
                2,
                2,
                0L,
                TimeUnit.MILLISECONDS,
                ArrayBlockingQueue(48),
                { Thread(it, "library-artwork") },
                ThreadPoolExecutor.AbortPolicy(),
            ),
            scheduler = LibrarySyncScheduler { main.post { it() } },
            runtime = LibraryRuntimeDiagnostics(false) { Log.i("UniversalLibrary", it) },
            invalidateArtwork = LibraryArtworkView.Companion::invalidateMemory,
            clearArtwork = { LibraryArtworkView.clearDisk(this) },
            artworkBytes = { LibraryArtworkView.diskBytes(this) },
            persistence = Executors.newSingleThreadExecutor { Thread(it, "library-persistence") },
            diagnostics = {},
            parentalControl = parental,
            parentalScopeKey = {
                val principal = controller.playerStatePrincipal()
                val media = if (principal != null) controller.state.media else null
                media?.let { ParentalScope.from(it, principal ?: return@let null).key }
            },
            parentalAccountSession = {
                controller.playerStatePrincipal()?.let { ParentalAccountSession(it, controller.accountEpoch()) }
            },
        )
    }
    /**
     * Live and EPG diagnostics are created with false, and any message they pass on is written to
     * the log under the tags shown.
     */
    val liveDiagnostics by lazy{ LivePlaybackDiagnostics.create(false){Log.i("UniversalLive",it)} }
    private val epgDiagnostics by lazy { EpgDiagnostics.create(false) { Log.i("UniversalEpg", it) } }
    val recentChannels by lazy { LocalRecentChannelsStore(this) }
    /**
     * Most collaborators here are lambdas that read controller and its principal when invoked, so
     * an account change between calls is seen by the next call; EPG fetching uses a fixed pool of
     * four background-priority threads, while storage, compaction and catalogue work each get one
     * thread.
     */
    val mediaDesign by lazy {
        val main=android.os.Handler(android.os.Looper.getMainLooper())
        val factory=LiveAdapterFactory{ StalkerEpgTimeDiagnostics.create(false){ Log.i("UniversalEpgTime",it) } }
        // For each media, requireNotNull throws IllegalArgumentException if privateConfig is null,
        // and stalkerSerial is read from disk on every adapter creation; the final flag is true
        // only for that serviceKey combined with XTREAM protocol.
        RealLiveController(adapterProvider={ media -> factory.create(media.protocol, requireNotNull(media.privateConfig), stalkerSerial(), media.serviceKey=="mtb_ultimate" && media.protocol==MediaProtocol.XTREAM) },
            worker=Executors.newSingleThreadExecutor(),
            callbacks=Executor{main.post(it)},
            favorites=AndroidPrivateFavoritesStore(this),
            browseScheduler=object : CategoryBrowseScheduler {
                // Each schedule call wraps the action in a new Runnable, so several pending browse
                // actions can coexist and cancelling one task removes only its own Runnable.
                override fun schedule(delayMillis: Long, action: () -> Unit): CategoryBrowseTask {
                    val runnable=Runnable{action()}
                    main.postDelayed(runnable,delayMillis)
                    return CategoryBrowseTask{main.removeCallbacks(runnable)}
                }
            },
            epgWorker=Executors.newFixedThreadPool(4){ Thread({Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);it.run()},"epg-provider") },
            epgStore=AndroidEpgStore(this),
            epgStoreWorker=Executors.newSingleThreadExecutor(),
            epgCompactWorker=Executors.newSingleThreadExecutor{Thread({Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);it.run()},"epg-storage")},
            epgCatalogueWorker=Executors.newSingleThreadExecutor{Thread({Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);it.run()},"epg-catalogue")},
            lastLiveStore=FileLastLiveStore(File(noBackupFilesDir,"last-live")),
            epgDiagnostics=epgDiagnostics,
            diagnostics={event,attempt,context->liveDiagnostics.emit(context,event,mapOf("recovery_attempt" to attempt,"resolver" to if(context?.protocol==MediaProtocol.STALKER)"create_link" else "live_adapter"))},
            favoriteRepository=favorites,
            recentChannels=recentChannels,
            parental=parental,
            adultCatalogue={ id ->
                val runtimePrincipal=controller.playerStatePrincipal() ?: throw SessionOperationCancelled()
                val transport=if(controllerForInstrumentation!=null){
                    // The instrumented case never reaches the network, failing inside
                    // playerStateRequest; a missing principal throws SessionOperationCancelled
                    // before any transport is chosen.
                    MemberTransport { throw ApiFailure.transport() }
                } else {
                    HttpsMemberTransport()
                }
                controller.playerStateRequest(runtimePrincipal, id) { backend ->
                    AdultLiveApi(
                        baseUrl = "https://backend.example/cartadmin",
                        transport = transport,
                    ).load(backend, id)
                }
            },
            parentalContext={controller.playerStatePrincipal()?.let{ParentalAccountSession(it,controller.accountEpoch())}},
            catchupResolver={ request, cancellation ->
                cancellation.throwIfCancelled()
                val principal = controller.playerStatePrincipal() ?: throw SessionOperationCancelled()
                val catchupAccount = CatchupPlaybackOwner(controller, principal, request.accessId, controller.accountEpoch())
                catchupAccount.checkCurrent()
                val transport = if (controllerForInstrumentation != null) {
                    // Cancellation is checked before the principal lookup, inside the request
                    // before the API call, and after it returns, and checkCurrent runs both before
                    // and after the request, so a PlaybackSource is built only after every one of
                    // those checks returns.
                    MemberTransport { throw ApiFailure.transport() }
                } else {
                    // Catch-up responses are capped at 16 * 1024 = 16384 bytes, while the other
                    // HttpsMemberTransport instances here use the default limit.
                    HttpsMemberTransport(maxResponseBytes = 16 * 1024)
                }
                val playback = controller.playerStateRequest(principal, request.accessId) { backend ->
                    cancellation.throwIfCancelled()
                    CatchupPlaybackApi(
                        baseUrl = "https://backend.example/cartadmin",
                        transport = transport,
                    ).resolve(backend, request)
                }
                cancellation.throwIfCancelled()
                catchupAccount.checkCurrent()
                PlaybackSource(playback.uri, playback.context, catchupAccount)
            },
            replayAccessRefresh={ accessId, cancellation ->
                val transport = if (controllerForInstrumentation != null) {
                    // A fresh HttpMemberApi and transport are built on every refresh; nothing is
                    // kept between calls.
                    MemberTransport { throw ApiFailure.transport() }
                } else {
                    HttpsMemberTransport()
                }
                StalkerReplayAuthorization(controller, HttpMemberApi(baseUrl="https://backend.example/cartadmin",appPackage="com.example.app",appVersion="1.0.6",deviceName=android.os.Build.MODEL,transport=transport)).authorize(accessId,cancellation)
            },
            guideSample={requestKey,serviceCount->analytics.guideSample(requestKey,serviceCount)},
        ).also { live -> live.setSearchProjectionObserver{ generation,capability,fingerprint,result->search.acceptLive(generation,capability,fingerprint,result)} }
    }

    /**
     * No component is built here; everything above stays unbuilt until its first read.
     */
    override fun onCreate() {
        super.onCreate()
        // Silence Media3's internal logging.
        androidx.media3.common.util.Log.setLogLevel(Integer.MAX_VALUE)
    }

    /**
     * Returns a per-install 13-character uppercase hex serial, created once and reused. Example:
     * UUID 123e4567-e89b-12d3-a456-426614174000 loses its dashes, keeps the first 13 characters
     * 123e4567e89b1 and becomes 123E4567E89B1.
     */
    internal fun stalkerSerial(): String {
        val file = AtomicFile(File(noBackupFilesDir, "stalker-install-serial"))
        if (file.baseFile.exists()) {
            val stored=file.openRead().bufferedReader(Charsets.US_ASCII).use { it.readText() }
            // A stored value that is not exactly 13 characters of 0-9 or A-F, including one with a
            // trailing newline, makes check throw IllegalStateException instead of returning it.
            check(Regex("[A-F0-9]{13}").matches(stored))
            return stored
        }
        val serial=java.util.UUID.randomUUID().toString().replace("-","").take(13).uppercase(Locale.ROOT)
        val output=file.startWrite()
        // On any write failure failWrite discards the new data and the exception propagates, so a
        // serial is returned only after finishWrite has committed it.
        try{output.write(serial.toByteArray(Charsets.US_ASCII));file.finishWrite(output)}catch(cause:Exception){file.failWrite(output);throw cause}
        return serial
    }

    /**
     * Read on every access and never cached, so lambdas that call controller see
     * controllerForInstrumentation whenever it is set before they run.
     */
    val controller: SessionController
        get() = controllerForInstrumentation ?: persistentController

    /**
     * The same installation id feeds both the coordinator and the keystore-backed store, and
     * restoreSession starts right after construction, so the first read of controller begins
     * restoring any saved session.
     */
    private val persistentController by lazy {
        val main = Handler(Looper.getMainLooper())
        val id = installationId()
        val client = HttpMemberApi(
            baseUrl = "https://backend.example/cartadmin",
            appPackage = "com.example.app",
            appVersion = "1.0.6",
            deviceName = android.os.Build.MODEL,
        )
        SessionController(
            authentication = MemberSessionCoordinator(
                api = client,
                store = AndroidKeystoreMemberSessionStore(this, id, "https://backend.example/cartadmin"),
                installId = id,
            ),
            worker = Executors.newSingleThreadExecutor(),
            main = Executor { main.post(it) },
            false,
        ).also { it.restoreSession() }
    }

    private fun installationId(): String {
        val file = AtomicFile(File(noBackupFilesDir, "installation-id"))
        if (file.baseFile.exists()) {
            val existing = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The round trip accepts only the canonical lowercase form: UUID.fromString throws
            // IllegalArgumentException on malformed text, while text such as
            // 123E4567-E89B-12D3-A456-426614174000 parses but prints back in lowercase, so check
            // throws IllegalStateException.
            check(UUID.fromString(existing).toString() == existing)
            return existing
        }
        val created = UUID.randomUUID().toString()
        val output = file.startWrite()
        try {
            output.write(created.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (cause: Exception) {
            // Never leave a partial installation identity behind; the next
            // launch can safely create a complete replacement.
            file.failWrite(output)
            throw cause
        }
        return created
    }
}
