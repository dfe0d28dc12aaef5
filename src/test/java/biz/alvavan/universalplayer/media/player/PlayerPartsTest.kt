/*
 * Serves fixed media from an in-process HttpServer and unit-tests player parts used in playback:
 * the initial data source that sorts HLS from progressive media, the fullscreen key policy and zap
 * guard, the seek-key block, the terminal gate and the diagnostic host filter. MediaServer and
 * awaitMain are shared with LivePlayerViewTest in the same package. awaitMain alternates checks of
 * a condition with idling the Robolectric main looper, so callbacks posted to it can run.
 */
package biz.alvavan.universalplayer.media.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.net.InetSocketAddress

/** Media served to the player parts: an HLS playlist with renditions, an MPEG-TS start, HTML and a 404. */
internal class MediaServer : AutoCloseable {
    /**
     * Port 0 binds a free port, read back in url(); backlog 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // One handler for every path; any path not listed, video.m3u8 from the playlist included,
        // falls to the empty body.
        createContext("/") { exchange ->
            val (type, body) = when (exchange.requestURI.path) {
                "/tracks.m3u8" -> "application/vnd.apple.mpegurl" to PLAYLIST.toByteArray()
                "/live.ts" -> "video/mp2t" to ByteArray(188 * 3) { if (it % 188 == 0) 0x47 else if (it % 188 == 3) 0x10 else 0 }
                "/page" -> "text/html" to "<html><body>sign in</body></html>".toByteArray()
                else -> "text/plain" to ByteArray(0)
            }
            exchange.responseHeaders.add("Content-Type", type)
            // An empty body means 404 with length -1, so no body is sent; anything else is 200
            // with its exact length, so /live.ts reports 564 bytes.
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://localhost:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        // Two audio renditions in group a, English by default with 2 channels and VF in French
        // with 6, plus a French subtitle group, all attached to one variant.
        val PLAYLIST = """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",LANGUAGE="en",NAME="English",DEFAULT=YES,CHANNELS="2"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",LANGUAGE="fr",NAME="VF",CHANNELS="6"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",LANGUAGE="fr",NAME="Sous-titres"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="a",SUBTITLES="s"
            video.m3u8
        """.trimIndent()
    }
}

/** Runs the main looper until the condition holds, while loader and worker threads do their part. */
internal fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // The condition is checked before each idle, so one already true returns without running the
    // looper; after 10 seconds the test fails.
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerPartsTest {
    private val server = MediaServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    // Job 1 rests on the initial source: it sorts HLS from progressive media and refuses what can't play.
    @Test
    fun initialSourceSortsMediaAndRefusesWhatCannotPlay() {
        fun prepared(path: String) = InitialMediaDataSource(
            MediaHttpTransport.factory().createDataSource(),
            DataSpec.Builder().setUri(Uri.parse(server.url(path))).build(),
        ).apply { prepare() }

        assertEquals(PlaybackPolicy.Kind.HLS, prepared("/tracks.m3u8").kind)
        prepared("/live.ts").use { ts ->
            assertEquals(PlaybackPolicy.Kind.PROGRESSIVE, ts.kind)
            assertEquals("mpeg_ts", ts.observedContainer)
        }
        // A 404 and a 200 HTML page must both be refused with IOException during prepare.
        for (path in listOf("/missing.ts", "/page")) {
            try {
                prepared(path)
                fail(path)
            } catch (expected: IOException) {
            }
        }
    }

    private inline fun <T> InitialMediaDataSource.use(block: (InitialMediaDataSource) -> T): T = try { block(this) } finally { close() }

    // Job 3 rests on these: zap keys act once per press, seek keys are kept from sources that can't be seeked.
    @Test
    fun zapKeysActOncePerPressAndSeekKeysFollowSeeking() {
        // For UP, the third argument set to true gives no action; with the second argument false,
        // CHANNEL_DOWN gives none either.
        assertEquals(FullscreenKeyAction.PREVIOUS_CHANNEL, FullscreenKeyPolicy.action(false, true, false, KeyEvent.KEYCODE_DPAD_UP))
        assertNull(FullscreenKeyPolicy.action(false, true, true, KeyEvent.KEYCODE_DPAD_UP))
        assertNull(FullscreenKeyPolicy.action(false, false, false, KeyEvent.KEYCODE_CHANNEL_DOWN))

        val guard = FullscreenZapKeyGuard()
        var zaps = 0
        val down = KeyEvent(10, 10, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0)
        assertTrue(guard.onKeyEvent(down) { zaps++ })
        // A repeat of the held key is consumed but does not zap, and the up that ends it is
        // consumed too; only the next fresh down zaps again, for 2 in total.
        assertTrue(guard.onKeyEvent(KeyEvent.changeTimeRepeat(down, 20, 1)) { zaps++ })
        assertTrue(guard.continueKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)))
        assertTrue(guard.onKeyEvent(KeyEvent(30, 30, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0)) { zaps++ })
        assertEquals(2, zaps)

        val engine = ExoPlayer.Builder(activity).build()
        val live = PlayerSurfacePolicy.allowSeeking(true, true, TvPlaybackMode.LIVE)
        val film = PlayerSurfacePolicy.allowSeeking(false, false, TvPlaybackMode.LIVE)
        // Fast-forward is blocked with the surface built from two true flags but not with the one
        // from two false flags; D-pad left and a null engine are not blocked.
        assertTrue(LiveTimerPresentation.blocksKey(engine, live, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        assertFalse(LiveTimerPresentation.blocksKey(engine, film, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        assertFalse(LiveTimerPresentation.blocksKey(engine, live, KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(LiveTimerPresentation.blocksKey(null, live, KeyEvent.KEYCODE_MEDIA_REWIND))
    }

    // Terminal results wait for the host, and diagnostics name only hosts that are well formed.
    @Test
    fun terminalWaitsForTheHostAndDiagnosticsKeepSafeHosts() {
        val gate = PlayerTerminalGate<String>()
        // Published while the host is inactive, the result is held and publish returns null;
        // resume hands it over once and then returns null.
        assertNull(gate.publish("a", biz.alvavan.universalplayer.media.design.MediaPlaybackStatus.ERROR, active = false))
        assertEquals("a", gate.resume()?.first)
        assertNull(gate.resume())

        // The host is lowercased, an IPv6 literal keeps its brackets and the port is dropped.
        assertEquals("cdn.example.com", LivePlaybackDiagnostics.safeHost("https://CDN.example.com/live/1.ts"))
        assertEquals("[::1]", LivePlaybackDiagnostics.safeHost("http://[::1]:8080/a.m3u8"))
        // An underscore, a leading hyphen or a scheme other than http or https gives null instead
        // of a host.
        assertNull(LivePlaybackDiagnostics.safeHost("http://bad_host/a"))
        assertNull(LivePlaybackDiagnostics.safeHost("http://-edge.example.com/a"))
        assertNull(LivePlaybackDiagnostics.safeHost("rtmp://cdn.example.com/a"))
        assertEquals("video/x-vnd.on2.vp9", LivePlaybackDiagnostics.safeContentType("video/x-vnd.on2.vp9"))
        assertNull(LivePlaybackDiagnostics.safeContentType(""))
    }
}
