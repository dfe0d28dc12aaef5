/*
 * Plays movies and series through the app's library screen, using the ScreenDriver d from
 * ScreenJobs to pick rows by their view tags and to wait on conditions with until. After each
 * screen step the tests check the app's library, favorites, progress and media design state, and
 * the running player's engine.
 */
package biz.alvavan.universalplayer.media.library

import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.ScreenDriver
import biz.alvavan.universalplayer.ScreenJobs
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.favorites.FavoriteKind
import biz.alvavan.universalplayer.media.player.LivePlayerView
import biz.alvavan.universalplayer.media.progress.ProgressItem
import biz.alvavan.universalplayer.media.progress.ProgressSample
import biz.alvavan.universalplayer.media.progress.ProgressSnapshot
import biz.alvavan.universalplayer.pick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIns

/** Movies, series and continue watching through MainActivity's library screen and player, against the stand-in provider and member backend. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenJobsTest : ScreenJobs() {

    /**
     * Playing means a shown LivePlayerView, a PLAYING status and a playback URI ending with the
     * given path, all at once.
     */
    private fun ScreenDriver.playing(uriEnd: String) = until {
        views().any { it is LivePlayerView && it.isShown } && app.library.playbackStatus == MediaPlaybackStatus.PLAYING &&
            app.library.playback?.uri?.endsWith(uriEnd) == true
    }

    @Test
    fun movieFromCategoryDetailsAndPlayThenSeriesSeasonEpisodeAndPlay() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.MOVIES)
        d.pick("library:row:movies:12")
        d.pick("library:item:movies:2004")
        d.shows("A cook has one evening to feed a family reunion.")
        d.click(d.views().first { it.tag == "library:play" })
        // The movie's path carries the account's username and password.
        d.playing("/movie/${StandIns.XTREAM_USERNAME}/${StandIns.XTREAM_PASSWORD}/2004.mp4")
        // Leaving the app pauses the movie; coming back plays it on.
        val engine = d.views().filterIsInstance<PlayerView>().single().player!!
        // Pausing and stopping the activity sets the engine's playWhenReady to false; starting and
        // resuming it sets the flag back.
        d.controller.pause().stop()
        assertFalse(engine.playWhenReady)
        d.controller.start().resume()
        assertTrue(engine.playWhenReady)
        // The player's star keeps the movie among the favorites.
        d.until { !d.app.favorites.status.loading }
        val star = d.views().first { it.tag == "player-option:favorite" } as TextView
        star.performClick()
        // The star's label changes to the remove text once the movie is a favorite.
        assertEquals(d.activity.getString(R.string.player_option_remove_favorite), star.text)
        assertEquals(listOf("Soup for Nine"), d.app.favorites.items(FavoriteKind.MOVIE).map { it.title })
        d.back()
        // Back returns to the shown library screen, which lists the movie.
        d.until { d.views().any { it is LibraryScreen && it.isShown } && d.texts().contains("Soup for Nine") }

        // The media menu button is found by its text, and then the series section is chosen.
        d.click(d.views().first { it is android.widget.Button && it.text == d.activity.getString(R.string.media_menu) })
        d.until { d.views().any { it.tag == "section:SERIES" && it.isShown } }
        d.click(d.views().first { it.tag == "section:SERIES" && it.isShown })
        d.pick("library:item:series:3001")
        // Xtream's seasons have no name: their rows read the number.
        d.until { d.views().any { it.tag == "library:row:series:3001:season:1" && (it as TextView).text == d.activity.getString(R.string.library_season_number, 1) } }
        d.pick("library:row:series:3001:season:2")
        d.pick("library:row:series:3001:episode:300202")
        d.playing("/300202.mp4")
    }

    @Test
    fun continueWatchingListsAMovieStoppedHalfWayAndResumesItThere() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.SERIES)
        // The continue row must be shown before any progress is written.
        d.until { d.views().any { it.tag == "library:continue" && it.isShown } }
        // Paper Lanterns was left at 46:30 of its 93 minutes: the player's last checkpoint of a run.
        val progress = d.app.progress
        var run = ""
        val movie = ProgressItem("movie", "2002", "Paper Lanterns", "11")
        // Calling inspect and then begin hands back the run id that the checkpoint needs.
        progress.inspect(movie) { progress.begin(movie, false) { run = it.run } }
        d.until { run.isNotEmpty() }
        // 2790 of 5580 seconds is half of the movie's 93 minutes.
        progress.checkpoint(run, ProgressSample(2790, 5580), true)
        var rows = emptyList<ProgressSnapshot>()
        // continuing is polled until it reports at least one row.
        d.until { progress.continuing { rows = it }; rows.isNotEmpty() }

        d.click(d.views().first { it.tag == "library:continue" })
        d.until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == d.activity.getString(R.string.progress_continue) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // 2790 seconds is 46.5 minutes, which the dialog shows as 46 min.
        assertEquals("Paper Lanterns · 46 min", dialog.listView.adapter.getItem(0))
        shadowOf(dialog).clickOnItem(0)
        d.playing("/2002.mkv")
        // Playing from continue watching switches the section to movies, though the test opened
        // series.
        assertEquals(MediaSection.MOVIES, d.app.mediaDesign.state?.section)
        // The engine starts at 2,790,000 ms, which is the saved 2790 seconds.
        assertEquals(2_790_000L, d.views().filterIsInstance<PlayerView>().single().player!!.currentPosition)
        assertTrue(d.views().any { it is LivePlayerView && it.visibility == View.VISIBLE })
    }
}
