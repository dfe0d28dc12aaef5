/*
 * Runs AndroidProgressRepository against the member backend started by StandIns.start, bound to a
 * viewer session, and checks that the start, checkpoints and end of a movie reach the server and
 * feed continue-watching, offline checkpoints included. The repository answers through callbacks,
 * so await() idles the main looper and polls until a value appears. server() reads back through a
 * separate HttpProgressRemote for the same principal.
 */
package biz.alvavan.universalplayer.media.progress

import android.app.Application
import android.os.Looper
import biz.alvavan.universalplayer.media.favorites.viewerSession
import biz.alvavan.universalplayer.session.SessionController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIns

/** Progress against the stand-in member backend, through AndroidProgressRepository as PocApplication builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProgressJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val movie = ProgressItem("movie", "2001", "The Quiet Harbour", "11")
    private lateinit var session: SessionController
    private lateinit var progress: AndroidProgressRepository

    @Before
    fun start() {
        StandIns.start()
        StandIns.reset()
        session = viewerSession(context)
        progress = AndroidProgressRepository(File(context.noBackupFilesDir, "player-state/progress"))
        progress.setForeground(true)
        progress.bindAuthorization(session, session.state.media)
    }

    private fun <T : Any> await(read: () -> T?): T {
        // Up to 500 rounds of idle, read and a 20 ms sleep; the return inside the inline repeat
        // leaves await with the first non-null value.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out")
    }

    /** What the server holds for the movie, read by another client of the same member. */
    private fun server(): ProgressSnapshot {
        // requireNotNull throws if the session has no player-state principal.
        val principal = requireNotNull(session.playerStatePrincipal())
        return HttpProgressRemote(session, principal).read(ProgressScope(principal, StandIns.XTREAM_ACCESS_ID), movie).progress
    }

    /** Looks the movie up and begins playing it, as the player does; gives the run. */
    private fun play(): String {
        var inspected: ProgressSnapshot? = null
        progress.inspect(movie) { inspected = it }
        await { inspected }
        var prepared: PreparedProgress? = null
        progress.begin(movie, replay = false) { prepared = it }
        // The run returned here identifies later checkpoints for this playback.
        return await { prepared }.run
    }

    private fun continuing(): List<Pair<String, Long>> {
        var rows: List<ProgressSnapshot>? = null
        progress.continuing { rows = it }
        return await { rows }.map { it.item.key to it.positionSeconds }
    }

    @Test
    fun startCheckpointsAndTheEndReachTheServerAndContinueWatchingComesFromIt() {
        val run = play()
        // A non-empty epoch on the server shows the start of the run has arrived.
        await { server().takeIf { it.epoch.isNotEmpty() } }
        progress.checkpoint(run, ProgressSample(600, 6120), immediate = true)
        await { server().takeIf { it.positionSeconds == 600L } }
        // The key joins kind and id, and the position comes from the server after the checkpoint.
        assertEquals(listOf("movie:2001" to 600L), continuing())
        progress.checkpoint(run, ProgressSample(6120, 6120, ended = true), immediate = true)
        await { server().takeIf { it.completed } }
        // An ended sample marks the movie completed and drops it from continue-watching.
        assertEquals(emptyList<Pair<String, Long>>(), continuing())
    }

    @Test
    fun checkpointsMadeOfflineAreKeptAndSentWhenOnlineAgain() {
        val run = play()
        progress.setOnline(false)
        progress.checkpoint(run, ProgressSample(900, 6120), immediate = true)
        var local: ProgressSnapshot? = null
        // inspect is called again each round, since one callback gives a single snapshot that may
        // predate the checkpoint.
        await {
            progress.inspect(movie) { local = it }
            local?.takeIf { it.positionSeconds == 900L }
        }
        // Offline, the local copy holds 900 while the server still shows 0; going online sends it.
        assertEquals(0L, server().positionSeconds)
        progress.setOnline(true)
        await { server().takeIf { it.positionSeconds == 900L } }
    }
}
