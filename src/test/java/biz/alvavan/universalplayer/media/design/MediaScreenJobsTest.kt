/*
 * Drives the live TV section through the activity's media screen and player, using the helper d
 * from ScreenJobs and finding views by tags such as "channel:101" or "category:2". Private helpers
 * wrap clicks, remote key presses and list dialogs so each test reads as one user job: watching
 * and zapping, guide replay, favourites with a PIN lock, and track choice. Results are checked on
 * mediaDesign and on the player's current tracks. The main looper is idled after key presses and
 * dialog taps so posted UI work finishes before the next assertion.
 */
package biz.alvavan.universalplayer.media.design

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.ScreenJobs
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import biz.alvavan.universalplayer.media.player.LivePlayerView
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIns

/** The live section's jobs through MainActivity's media screen and player, against the stand-in provider and portal. */
@RunWith(RobolectricTestRunner::class)
class MediaScreenJobsTest : ScreenJobs() {
    /**
     * A getter, so every use reads mediaDesign from the app afresh.
     */
    private val live get() = d.app.mediaDesign

    /**
     * Each test waits for the row of channel 101 before acting on the list.
     */
    private fun open(accessId: Long) {
        d.openSection(accessId, MediaSection.LIVE)
        d.until { shown("channel:101") }
    }

    /**
     * isShown requires the view and all its ancestors to be visible, so views of hidden screens do
     * not match.
     */
    private fun shown(tag: String) = d.views().any { it.tag == tag && it.isShown }

    /**
     * first throws when no shown view carries the tag, failing the test at that step.
     */
    private fun view(tag: String, root: View = d.activity.window.decorView) = d.views(root).first { it.tag == tag && it.isShown }

    /**
     * single fails when no player view exists or more than one does.
     */
    private fun player() = d.views().filterIsInstance<LivePlayerView>().single()

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /**
     * Clicks the first TextView in the dialog whose text equals the given string resource.
     */
    private fun choose(dialog: Dialog, text: Int) =
        d.click(d.views(dialog.window!!.decorView).first { it is TextView && it.text == d.activity.getString(text) })

    /** The rows of the open list dialog, and a tap on the one that reads [text]. */
    private fun rows() = (dialog() as AlertDialog).listView.adapter.let { list -> (0 until list.count).map { "${list.getItem(it)}" } }

    /**
     * ListView children cover only visible rows, so the adapter position is shifted by
     * firstVisiblePosition: position 3 with first visible 1 is child 2.
     */
    private fun tap(text: String) {
        val list = (dialog() as AlertDialog).listView
        val position = rows().indexOf(text)
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A key press as the remote sends it, a moment after the last one: down then up, to the focused window. */
    private fun press(keyCode: Int, target: View? = null) {
        // idleFor advances the shadow clock and runs what falls due before the event time is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val time = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(time, time, action, keyCode, 0)
            // With a target the event goes straight to that view; otherwise the activity routes it
            // to the focused view.
            if (target != null) target.dispatchKeyEvent(event) else d.activity.dispatchKeyEvent(event)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun job1_watchAChannelFullScreenZapAndComeBackToTheList() {
        open(StandIns.XTREAM_ACCESS_ID)
        assertTrue(d.texts().containsAll(listOf("News", "Sports", "Kids", "Documentary", "After Dark", "Harbour News 24", "Metro Business")))
        // Choosing category 2 swaps the list: 202 appears and 101 leaves.
        d.click(view("category:2"))
        d.until { shown("channel:202") && !shown("channel:101") }
        d.click(view("channel:201"))
        d.until { live.playbackStatus == MediaPlaybackStatus.PLAYING }
        // Full screen means the player is shown and the media screen hidden.
        assertTrue(player().isShown && !d.views().first { it.tag == "media-screen" }.isShown)
        assertEquals("201", live.playingChannelId)

        // Channel down sent to the player moves playback from 201 to 202.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN, player())
        d.until { live.playback?.uri?.endsWith("/202") == true && live.playbackStatus == MediaPlaybackStatus.PLAYING }
        // Back closes the player: the player channel is cleared, the selected channel stays 202.
        d.back()
        assertNull(live.state!!.playerChannelId)
        assertTrue(d.views().none { it is LivePlayerView })
        assertEquals("202", live.state!!.channelId)
        // The row that played last takes focus back.
        d.until { view("channel:202").isFocused }
    }

    @Test
    fun job2_guideProgrammesInfoReplayAndLive() {
        open(StandIns.STALKER_ACCESS_ID)
        d.click(view("mode:GUIDE"))
        d.until { shown("guide-grid") && shown("channel:101") }
        // The channel's name opens its past programmes, which the left key walks through.
        assertTrue(view("channel:101").requestFocus())
        // Centre on the channel name switches the guide to historical navigation.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(GuideNavigationMode.HISTORICAL, live.guideNavigationMode)
        val start = live.guideFocus!!.timeAnchor
        // Left steps back half an hour at a time until an ended programme is on the row; a tap opens it.
        val ended = { d.views().firstOrNull { "${it.tag}".startsWith("event:101:") && it.isShown && "${it.tag}".split(':')[3].toLong() < Instant.now().epochSecond } }
        // Event tags carry a time as their fourth part, compared with now in epoch seconds; two
        // fixed presses, then up to ten more until an ended programme shows, at most six hours
        // back at half an hour each.
        repeat(2) { press(KeyEvent.KEYCODE_DPAD_LEFT) }
        repeat(10) { if (ended() == null) press(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertTrue(live.guideFocus!!.timeAnchor < start)
        d.click(ended()!!)
        d.until { live.selectedEpgEvent != null }
        val past = live.selectedEpgEvent!!
        assertTrue(past.endInstant < Instant.now())
        // Choosing replay in the programme dialog starts archive playback of that event and closes
        // the dialog.
        choose(dialog(), R.string.epg_watch_replay)
        d.until { live.playback != null && player().isShown }
        assertEquals(TvPlaybackMode.ARCHIVE, live.playback!!.context!!.tvMode)
        assertTrue(live.playback!!.uri.endsWith("/archive/${past.eventId}.ts"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun job3_contextMenuFavoritesAChannelAndLocksItsCategoryAfterThePin() {
        open(StandIns.XTREAM_ACCESS_ID)
        // A long click opens the channel's context menu.
        assertTrue(view("channel:101").performLongClick())
        choose(dialog(), R.string.media_favorite_add)
        // Favourites update at once; the star on the row follows later, hence the wait.
        assertEquals(setOf("101"), live.state!!.favorites)
        d.until { (view("star:101") as TextView).text == "★" }

        assertTrue(view("channel:101").performLongClick())
        choose(dialog(), R.string.player_context_lock_category)
        // Locking asks for the PIN first, so the category stays unlocked while the prompt shows.
        val prompt = dialog()
        assertFalse(live.isCategoryLocked("1"))
        d.views(prompt.window!!.decorView).filterIsInstance<EditText>().single().setText("0000")
        (prompt as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The category label gains the lock, and channel 102 in the same category is locked with
        // it.
        d.until { (view("category:1") as TextView).text == "🔒 News" }
        assertTrue(live.isChannelLocked("102"))
    }

    @Test
    fun job4_chooseTheAudioAndSubtitlesOfAChannelThatCarriesThem() {
        open(StandIns.STALKER_ACCESS_ID)
        d.click(view("channel:101"))
        d.until { live.playbackStatus == MediaPlaybackStatus.PLAYING }
        // The media3 player behind the single PlayerView.
        val engine = d.views().filterIsInstance<PlayerView>().single().player!!
        // Languages of the selected tracks of one type, across all track groups.
        fun selected(type: Int) = engine.currentTracks.groups.filter { it.type == type }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSelected).map { group.getTrackFormat(it).language } }
        // By default English audio plays and no subtitles are selected.
        assertEquals(listOf("en"), selected(C.TRACK_TYPE_AUDIO))
        assertEquals(emptyList<String>(), selected(C.TRACK_TYPE_TEXT))

        // The controls, then "Audio and subtitles" (the remote's captions key) and its audio list.
        press(KeyEvent.KEYCODE_DPAD_CENTER, player())
        d.until { shown("player-options") }
        // The captions key opens the tracks dialog whose title is checked next.
        press(KeyEvent.KEYCODE_CAPTIONS, player())
        assertTrue(d.views(dialog().window!!.decorView).any { it is TextView && it.text == d.activity.getString(R.string.player_tracks_title) })
        tap("Audio")
        // The audio list offers Automatic followed by each language.
        assertEquals(listOf("Automatic", "English", "French"), rows())
        tap("French")
        assertEquals(listOf("fr"), selected(C.TRACK_TYPE_AUDIO))

        // The toolbar's subtitles: English, then Off again.
        d.click(view("player-option:subtitles"))
        // The subtitle list adds Off between Automatic and the languages.
        assertEquals(listOf("Automatic", "Off", "English"), rows())
        tap("English")
        assertEquals(listOf("en"), selected(C.TRACK_TYPE_TEXT))
        d.click(view("player-option:subtitles"))
        tap("Off")
        assertEquals(emptyList<String>(), selected(C.TRACK_TYPE_TEXT))
        // Turning subtitles off leaves the French audio choice in place.
        assertEquals(listOf("fr"), selected(C.TRACK_TYPE_AUDIO))
    }
}
