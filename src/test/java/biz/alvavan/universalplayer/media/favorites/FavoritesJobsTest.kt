/*
 * Checks FavoritesRepository end to end under Robolectric against the StandIns member backend.
 * Each test signs in a SessionController with viewerSession, then builds repositories that share
 * that session and the private favorites store but can use separate cache directories, so two
 * repositories behave like two devices syncing through the server. Repositories work on named
 * single-thread executors recorded in executors, and they post callbacks and delayed actions to
 * the main looper; settle drains both before each assertion. Restart cases block the state worker
 * behind a latch to see what the cache alone yields before the server is asked.
 */
package biz.alvavan.universalplayer.media.favorites

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import biz.alvavan.universalplayer.api.HttpMemberApi
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.AndroidPrivateFavoritesStore
import biz.alvavan.universalplayer.session.AndroidMemberSessionBlob
import biz.alvavan.universalplayer.session.MemberSessionCoordinator
import biz.alvavan.universalplayer.session.PrivateMemberSessionStore
import biz.alvavan.universalplayer.session.SessionController
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * The stand-in's member signed in through SessionController as PocApplication joins it, with the
 * Xtream access selected. PocApplication's keystore store is replaced by its private fallback,
 * whose directory checks Robolectric can answer.
 */
internal fun viewerSession(context: Context): SessionController {
    val base = "https://backend.example/cartadmin"
    // A new random install id is made on each call, and the same value goes to both the store and
    // the coordinator so they describe one installation.
    val installId = UUID.randomUUID().toString()
    // This one executor is passed as both executors SessionController takes; it runs each task on
    // the calling thread.
    val direct = Executor { it.run() }
    val api = HttpMemberApi(baseUrl = base, appPackage = "com.example.app", appVersion = "1.0.6", deviceName = Build.MODEL)
    // The session blob is kept in its own directory under noBackupFilesDir, and the store is keyed
    // by the install id and the base URL.
    val store = PrivateMemberSessionStore(AndroidMemberSessionBlob(File(context.noBackupFilesDir, "member-auth-private")), installId, base)
    return SessionController(MemberSessionCoordinator(api = api, store = store, installId = installId), direct, direct, false).also {
        // The session is restored first; then login and selectAccess must each return true or the
        // test fails here.
        it.restoreSession()
        assertTrue(it.login(StandIns.MEMBER_LOGIN, StandIns.MEMBER_PASSWORD))
        assertTrue(it.selectAccess(StandIns.XTREAM_ACCESS_ID))
    }
}

/** Favorites against the stand-in member backend, through FavoritesRepository as PocApplication builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every executor made by thread() is added here, so settle can drain them and stop can shut
     * them down after each test.
     */
    private val executors = mutableListOf<ExecutorService>()
    private lateinit var session: SessionController
    /**
     * Only the live item carries an artwork key. The first test expects the server's copy to come
     * back without it, while a restarted repository still has it from its cache.
     */
    private val live = FavoriteItem(FavoriteKind.LIVE, "101", "xtream", "Harbour News 24", "1", "live:101")
    private val movie = FavoriteItem(FavoriteKind.MOVIE, "2001", "xtream", "The Quiet Harbour", "11")
    private val series = FavoriteItem(FavoriteKind.SERIES, "3001", "xtream", "The Lighthouse Files", "21")

    @Before
    fun signIn() {
        // Before each test the servers are started and reset, and a fresh session is signed in.
        StandIns.start()
        StandIns.reset()
        session = viewerSession(context)
    }

    @After
    fun stop() = executors.forEach { it.shutdownNow() }

    private fun thread(name: String) = Executors.newSingleThreadExecutor { Thread(it, name) }.also { executors += it }

    /**
     * The default directory acts as the phone's cache; another directory gives a second device
     * with its own cache but the same private store and session. The worker can be passed in so a
     * test can hold it.
     */
    private fun repository(directory: String = "player-state/favorites", worker: ExecutorService = thread("favorite-state")): FavoritesRepository {
        val main = Handler(Looper.getMainLooper())
        // The returned repository is already bound to the session and its selected media.
        return FavoritesRepository(
            cache = FileFavoriteCacheStore(File(context.noBackupFilesDir, directory)),
            privateStore = AndroidPrivateFavoritesStore(context),
            worker = worker,
            callbacks = Executor { main.post(it) },
            scheduler = FavoriteScheduler { delay, action ->
                val runnable = Runnable { action() }
                // Delayed actions run on the main looper, and the returned task cancels by
                // removing that same runnable.
                main.postDelayed(runnable, delay)
                FavoriteTask { main.removeCallbacks(runnable) }
            },
            localWorker = thread("favorite-local"),
        ).also { it.bindAuthorization(session, session.state.media) }
    }

    /** Lets the state and local workers and the main looper run dry. */
    private fun settle() = repeat(4) {
        // Submitting an empty task to a single-thread executor and waiting for it returns only
        // after everything queued before it has run. Shut-down executors are skipped because they
        // would reject the task.
        executors.filterNot { it.isShutdown }.forEach { it.submit {}.get() }
        // Then the main looper runs what the workers posted. Four rounds let work pass back and
        // forth between the workers and the looper several times.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addedAndRemovedFavoritesReachTheServerSurviveARestartAndRefreshPullsTheServersList() {
        val phone = repository()
        settle()
        // toggle returns true for each item because each one is newly added.
        listOf(live, movie, series).forEach { assertTrue(phone.toggle(it)) }
        settle()
        phone.remove(series.key)
        settle()
        // A default status means nothing is pending or in conflict after the adds and the removal.
        assertEquals(FavoritesStatus(), phone.status)
        // Another device with its own cache reads the server's lists.
        val television = repository("tv-favorites")
        settle()
        // The server's copy of the live item comes back without its artwork key.
        assertEquals(listOf(live.copy(artworkKey = null)), television.items(FavoriteKind.LIVE))
        assertEquals(listOf(movie), television.items(FavoriteKind.MOVIE))
        assertEquals(emptyList<FavoriteItem>(), television.items(FavoriteKind.SERIES))
        television.toggle(series)
        settle()
        // refresh pulls in the series that the second device added.
        phone.refresh()
        settle()
        assertEquals(listOf(series), phone.items(FavoriteKind.SERIES))
        // A restart shows the saved favorites before the server is asked; the artwork key stays.
        val held = thread("favorite-state")
        val gate = CountDownLatch(1)
        // The held worker stays blocked until the gate opens, so the restarted repository cannot
        // reach the server yet.
        held.execute { gate.await() }
        val restarted = repository(worker = held)
        // The last executor is the local worker created inside repository; waiting on it lets the
        // cache load finish.
        executors.last().submit {}.get()
        assertEquals(listOf(live), restarted.items(FavoriteKind.LIVE))
        assertEquals(listOf(series), restarted.items(FavoriteKind.SERIES))
        gate.countDown()
        settle()
    }

    @Test
    fun aChangeMadeOnAStaleRevisionIsCountedAsAConflictAndTheServersRowIsKept() {
        val phone = repository()
        settle()
        // The phone adds the movie, then the second device removes it and adds it again, so the
        // server's row is newer than the one the phone holds.
        phone.toggle(movie)
        settle()
        val television = repository("tv-favorites")
        settle()
        television.remove(movie.key)
        settle()
        television.toggle(movie)
        settle()
        phone.remove(movie.key)
        settle()
        // A removal made on the stale row counts one conflict, queues nothing and leaves the movie
        // a favorite.
        assertEquals(1, phone.status.conflicts)
        assertEquals(0, phone.status.pending)
        assertTrue(phone.isFavorite(movie.key))
        phone.refresh()
        settle()
        // A refresh takes the server's row and clears the conflict count.
        assertEquals(0, phone.status.conflicts)
    }

    @Test
    fun privateLiveFavoritesAreImportedOnceAndChangesNotYetSentAreTakenBack() {
        // The ids are saved before any repository exists, under the access the session selected.
        AndroidPrivateFavoritesStore(context).save(StandIns.XTREAM_ACCESS_ID, MediaProtocol.XTREAM, setOf("101", "102"))
        val phone = repository()
        settle()
        // Both saved ids are imported as live favorites, in their saved order.
        assertEquals(listOf("101", "102"), phone.items(FavoriteKind.LIVE).map { it.contentId })
        phone.remove(live.key)
        settle()
        // A second start keeps the removal: the import is done.
        val held = thread("favorite-state")
        val gate = CountDownLatch(1)
        held.execute { gate.await() }
        val restarted = repository(worker = held)
        executors.last().submit {}.get()
        // The second start lists only 102, so the import did not run again.
        assertEquals(listOf("102"), restarted.items(FavoriteKind.LIVE).map { it.contentId })
        // Added and removed again before the worker sends anything: nothing is queued.
        restarted.toggle(movie)
        assertTrue(restarted.isFavorite(movie.key))
        restarted.toggle(movie)
        // Adding and then removing the movie before the held worker runs leaves nothing pending.
        assertEquals(0, restarted.status.pending)
        gate.countDown()
        settle()
        val television = repository("tv-favorites")
        settle()
        // The second device never sees the movie, since nothing was sent.
        assertFalse(television.isFavorite(movie.key))
        assertEquals(listOf("102"), restarted.items(FavoriteKind.LIVE).map { it.contentId })
    }
}
