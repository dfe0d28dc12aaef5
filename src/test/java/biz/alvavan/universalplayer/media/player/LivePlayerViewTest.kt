/*
 * Drives a LivePlayerView inside a Robolectric activity against the local MediaServer, recording
 * each callback the view raises in a list so tests can assert on status changes, first frames,
 * zaps, go-live requests, retries and diagnostic records. play() feeds a source with LOADING and
 * pumps the main looper until the view reports running; press() sends a key down and up like a
 * remote. Tests clear running before each further play, since a leftover true would end the wait
 * at once.
 */
package biz.alvavan.universalplayer.media.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import android.view.View
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.live.PlaybackContext
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlayerViewTest {
    private val server = MediaServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val states = mutableListOf<MediaPlaybackStatus>()
    private val running = mutableListOf<Boolean>()
    private val frames = mutableListOf<PlaybackSource>()
    private val zaps = mutableListOf<Int>()
    private var wentLive = 0
    private var retries = 0
    private val records = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Catchup is off, and the host is marked active right after the view is attached, before any
     * test feeds it a source.
     */
    private val view = LivePlayerView(
        activity,
        catchupEnabled = false,
        stateChanged = { _, status -> states += status },
        back = {},
        runningChanged = { _, playing -> running += playing },
        diagnostics = LivePlaybackDiagnostics.create(true) { records += it },
        retry = { retries++ },
        zapChannel = { zaps += it; true },
        firstFrame = { frames += it },
        goLive = { wentLive++; true },
    ).also {
        activity.setContentView(it)
        it.setHostActive(true)
    }

    @After
    fun stop() {
        view.release()
        server.close()
    }

    private fun source(path: String, live: Boolean = true, mode: TvPlaybackMode = TvPlaybackMode.LIVE) =
        PlaybackSource(server.url(path), PlaybackContext(MediaProtocol.XTREAM, "7", live, 0L, mode))

    private fun play(source: PlaybackSource) {
        view.update(source, MediaPlaybackStatus.LOADING)
        awaitMain { running.lastOrNull() == true }
    }

    /**
     * Returns whether the down event was handled; the result of the matching up event is ignored.
     */
    private fun press(keyCode: Int): Boolean =
        view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0))
            .also { view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0)) }

    @Test
    fun sourcePlaysAndAFailureOffersRetryThatStartsAgain() {
        val broken = source("/missing.ts")
        // MediaServer answers /missing.ts with 404, so the view reports ERROR through
        // stateChanged.
        view.update(broken, MediaPlaybackStatus.LOADING)
        awaitMain { MediaPlaybackStatus.ERROR in states }
        // The host echoes ERROR back before the inline status and retry button are checked.
        view.update(broken, MediaPlaybackStatus.ERROR)
        val retry = view.findViewWithTag<View>("player-retry")
        assertEquals(View.VISIBLE, view.findViewWithTag<View>("player-inline-status").visibility)
        assertTrue(retry.performClick())
        assertEquals(1, retries)

        val good = source("/live.ts")
        states.clear()
        play(good)
        // Exactly LOADING then PLAYING, since states was cleared after the failed source.
        assertEquals(listOf(MediaPlaybackStatus.LOADING, MediaPlaybackStatus.PLAYING), states)
        assertEquals(listOf(good), frames)
        assertEquals(View.GONE, view.findViewWithTag<View>("player-inline-status").visibility)
        // Each connection is reported: the refused one with its status, the playing one with its container.
        assertTrue(records.any { "\"source_error\"" in it && "\"http_status\":404" in it })
        // 564 is the 188 * 3 byte body MediaServer serves for /live.ts.
        assertTrue(records.any { "\"source_open\"" in it && "\"content_length\":564" in it })
        assertTrue(records.any { "\"media_source\"" in it && "\"container\":\"mpeg_ts\"" in it })
    }

    @Test
    fun tracksAreOfferedAndTheChoiceIsAppliedAndRemembered() {
        play(source("/tracks.m3u8"))
        assertTrue(press(KeyEvent.KEYCODE_CAPTIONS))
        // Item 0 of the first dialog opens the audio list, which becomes the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val audio = ShadowAlertDialog.getLatestAlertDialog()
        // Position 1 is checked at first, the English rendition the playlist marks DEFAULT=YES;
        // position 2 is the French one.
        assertEquals(1, audio.listView.checkedItemPosition)
        // The label joins language, rendition NAME and the CHANNELS count from the playlist.
        assertEquals("French · VF · 6 channels", audio.listView.adapter.getItem(2))
        shadowOf(audio).clickOnItem(2)
        val stored = activity.getSharedPreferences(PlaybackTrackPreferences.FILE_NAME, Context.MODE_PRIVATE)
        // The choice is stored as the language code under audio_language.
        assertEquals("fr", stored.getString("audio_language", null))

        // Another source starts on the remembered language.
        running.clear()
        play(source("/tracks.m3u8"))
        press(KeyEvent.KEYCODE_CAPTIONS)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().listView.checkedItemPosition)
    }

    @Test
    fun fullScreenKeysZapGoLiveAndKeepSeekingToWhatAllowsIt() {
        play(source("/live.ts"))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        // Up zaps by -1 and down by +1, once per press.
        assertEquals(listOf(-1, 1), zaps)
        // On a live source the view consumes fast-forward.
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))

        running.clear()
        play(source("/live.ts", mode = TvPlaybackMode.START_OVER))
        // After center, start-over mode shows the archive marker and a go-live button that calls
        // goLive.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, view.findViewWithTag<View>("tv-archive-mode").visibility)
        assertTrue(view.findViewWithTag<View>("tv-go-live").performClick())
        assertEquals(1, wentLive)
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_REWIND))

        running.clear()
        play(source("/live.ts", live = false))
        // A non-live source leaves fast-forward unhandled, and the start-over and non-live steps
        // add no zaps.
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        assertEquals(listOf(-1, 1), zaps)
    }
}
