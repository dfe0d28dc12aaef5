/*
 * Drives MainActivity through the ScreenJobs helpers against the StandIns member backend and
 * Xtream provider, checking favourites, search and the parental PIN as a user meets them. Views
 * are found by their tags, list contents are read from adapters, and PIN prompts are answered in
 * the latest AlertDialog. later wraps d.until so that each poll also advances the main looper
 * clock by 100 ms, which lets delayed work fire. ParentalScopeKeysTest checks the keys that
 * ParentalScope derives, with no screen involved.
 */
package biz.alvavan.universalplayer.ui

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import biz.alvavan.universalplayer.OpenAccessSelector
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.ScreenJobs
import biz.alvavan.universalplayer.api.Capabilities
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.api.XtreamSummary
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.favorites.FavoriteItem
import biz.alvavan.universalplayer.media.favorites.FavoriteKind
import biz.alvavan.universalplayer.media.library.LibraryArtworkView
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.parental.ParentalScope
import biz.alvavan.universalplayer.parental.PinResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIns

/**
 * Favorites, search and the parental PIN through MainActivity, against the stand-in member backend
 * and Xtream provider.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritesSearchParentalJobsTest : ScreenJobs() {
    /**
     * Read on every use rather than captured once.
     */
    private val app get() = d.app

    @Test
    fun favoritesListEachSectionOpenAndRemove() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.FAVORITES)
        // later calls toggle again on each poll until one call returns true.
        later { app.favorites.toggle(FavoriteItem(FavoriteKind.MOVIE, "2001", "xtream", "The Quiet Harbour", "11")) }
        app.favorites.toggle(FavoriteItem(FavoriteKind.SERIES, "3001", "xtream", "The Lighthouse Files", "21"))
        // Channel 101 must be loaded before its favourite can be toggled.
        later { app.mediaDesign.channels().any { it.id == "101" } }
        assertTrue(app.mediaDesign.toggleFavorite("101"))
        // Before any tab is chosen, the list shows only the live favourite.
        later { rows() == listOf("Harbour News 24") }
        tab("SERIES")
        later { rows() == listOf("The Lighthouse Files") }
        d.click(d.views().single { it.tag == "favorite:remove" })
        // Waits for the removal to finish syncing with nothing pending, not only for the row to
        // disappear.
        later { rows().isEmpty() && !app.favorites.status.syncing && app.favorites.status.pending == 0 }
        assertTrue(d.texts().contains(d.activity.getString(R.string.favorite_empty)))

        tab("MOVIES")
        later { rows() == listOf("The Quiet Harbour") }
        // Opening the movie row switches to MOVIES with the library item id "movies:2001".
        list("favorite:list").performItemClick(null, 0, 0)
        later { app.library.playback != null }
        assertEquals(MediaSection.MOVIES, app.mediaDesign.state?.section)
        assertEquals("movies:2001", app.library.state?.details?.item?.id)

        // Back in favourites, the live row starts playback of channel 101 in the LIVE section.
        app.mediaDesign.chooseSection(MediaSection.FAVORITES)
        tab("LIVE")
        later { rows().isNotEmpty() }
        list("favorite:list").performItemClick(null, 0, 0)
        later { app.mediaDesign.playback != null }
        assertEquals("101", app.mediaDesign.playingChannelId)
        assertEquals(MediaSection.LIVE, app.mediaDesign.state?.section)
    }

    @Test
    fun searchFindsTheMovieAndTheChannelAndPlaysOne() {
        val field = openSearch(StandIns.XTREAM_ACCESS_ID)
        field.setText("harbour")
        later { titles().containsAll(listOf("The Quiet Harbour", "Harbour News 24")) }
        // A one-letter query shows the hint and clears the earlier results.
        field.setText("h")
        d.shows(R.string.search_v2_hint)
        later { titles().isEmpty() }

        field.setText("Harbour News")
        later { "Harbour News 24" in titles() }
        // Clicks the row at the position that the adapter gives the channel.
        list("search:list").performItemClick(null, titles().indexOf("Harbour News 24"), 0)
        later { app.mediaDesign.playback != null }
        assertEquals("101", app.mediaDesign.playingChannelId)
    }

    @Test
    fun searchOnThePortalFindsItsMovieAndOpensIt() {
        // The Stalker access, whose movies come from the portal search.
        val field = openSearch(StandIns.STALKER_ACCESS_ID)
        field.setText("lantern")
        later { titles().containsAll(listOf("Little Lanterns", "Paper Lanterns")) }
        // The result row is tagged with its kind and id, and its artwork has loaded once a
        // drawable is present.
        later { poster("search:result:MOVIES:movies:vod:2002") != null }
        field.setText("zzzq")
        // A query with no matches shows text beginning with the empty message, and the list is
        // empty.
        later { d.texts().any { it.startsWith(d.activity.getString(R.string.search_v2_empty)) } && titles().isEmpty() }

        field.setText("lantern")
        later { "Paper Lanterns" in titles() }
        list("search:list").performItemClick(null, titles().indexOf("Paper Lanterns"), 0)
        later { app.library.playback != null }
        assertEquals(MediaSection.MOVIES, app.mediaDesign.state?.section)
    }

    @Test
    fun aFavoriteRowShowsItsChannelsArtwork() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.FAVORITES)
        later { app.mediaDesign.channels().any { it.id == "101" } }
        assertTrue(app.mediaDesign.toggleFavorite("101"))
        later { poster("favorite:row:live:xtream:101") != null }
    }

    @Test
    fun theParentalPinGuardsLockedChannelsAndCanBeChanged() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.LIVE)
        val live = app.mediaDesign
        later { live.channels().any { it.id == "101" } }
        live.requestToggleChannelLock("101")
        // Locking a channel asks for the PIN; "0000" is accepted here.
        pin("0000")
        later { live.isChannelLocked("101") }

        live.playChannel("101")
        // A wrong PIN keeps the dialog open with the wrong-PIN message and starts nothing.
        pin("1234")
        assertTrue(dialog().isShowing)
        assertEquals(d.activity.getString(R.string.parental_wrong_pin), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(live.playingChannelId)
        // The accepted PIN closes the dialog and then playback starts.
        pin("0000")
        assertFalse(dialog().isShowing)
        later { live.playback != null }
        assertEquals("101", live.playingChannelId)

        OpenAccessSelector(d.activity)()
        later { d.texts().contains(d.activity.getString(R.string.account_parental_control)) }
        d.click(R.string.account_parental_control)
        // The change dialog holds three fields, in the order current, new and confirmation;
        // destructuring throws if there are fewer than three.
        val (current, next, confirmation) = d.views(dialog().window!!.decorView).filterIsInstance<EditText>()
        current.setText("0000")
        next.setText("4321")
        confirmation.setText("4321")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog reports a custom PIN; after that the old PIN is rejected and the new one
        // accepted.
        assertTrue(d.views(dialog().window!!.decorView).any { it is TextView && it.text.contains(d.activity.getString(R.string.parental_custom_status)) })
        assertEquals(PinResult.INVALID, app.parental.verifyPin("0000"))
        assertEquals(PinResult.VALID, app.parental.verifyPin("4321"))
    }

    @Test
    fun theAdultProtectionLocksTheAdultCategoryOnceTurnedOn() {
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.LIVE)
        later { category("9")?.text == "After Dark" }

        // Opens the parental settings and toggles adult protection. A wrong PIN leaves the
        // preference as it was, while the accepted one flips it. The helper then dismisses the
        // dialog and reopens LIVE through the access tile.
        fun adultSetting(enable: Boolean) {
            OpenAccessSelector(d.activity)()
            later { d.texts().contains(d.activity.getString(R.string.account_parental_control)) }
            d.click(R.string.account_parental_control)
            val settings = dialog()
            val toggle = if (enable) R.string.parental_adult_enable else R.string.parental_adult_disable
            d.click(d.views(settings.window!!.decorView).single { it is TextView && it.text == d.activity.getString(toggle) })
            pin("1234")
            assertEquals(d.activity.getString(R.string.parental_wrong_pin), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertEquals(!enable, app.parental.autoPreferenceEnabled())
            pin("0000")
            assertEquals(enable, app.parental.autoPreferenceEnabled())
            val status = if (enable) R.string.parental_adult_checking else R.string.parental_adult_off
            assertTrue(d.views(settings.window!!.decorView).any { it is TextView && it.text == d.activity.getString(status) })
            settings.dismiss()
            d.click(d.views().first { it.tag == StandIns.XTREAM_ACCESS_ID && it.isShown })
            later { d.views().any { it.tag == "section:LIVE" && it.isShown } }
            d.click(d.views().first { it.tag == "section:LIVE" && it.isShown })
        }

        adultSetting(enable = true)
        // With protection on, the category label gains a lock prefix, and clicking it opens a
        // dialog instead of switching category.
        later { category("9")?.text == "🔒 After Dark" }
        d.click(category("9")!!)
        later { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertNotEquals("9", app.mediaDesign.state?.categoryId)

        adultSetting(enable = false)
        // With protection off, the plain label returns and the click switches to category 9.
        later { category("9")?.text == "After Dark" }
        d.click(category("9")!!)
        later { app.mediaDesign.state?.categoryId == "9" }
    }

    /** Waits as d.until does, letting the main looper's clock run so that delayed work fires. */
    private fun later(condition: () -> Boolean) = d.until {
        // Advances the simulated clock before each check of the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /** Opens the access's search section; its query field. */
    private fun openSearch(accessId: Long): EditText {
        d.openSection(accessId, MediaSection.SEARCH)
        later { d.views().any { it.tag == "search:query" && it.isShown } }
        // The query field, found by its tag; single throws if more than one view carries that tag.
        return d.views().single { it.tag == "search:query" } as EditText
    }

    private fun list(tag: String) = d.views().single { it.tag == tag } as ListView

    /**
     * Favourites rows are adapter items of type FavoritesScreen.Row, read in list order.
     */
    private fun rows() = list("favorite:list").adapter.let { a -> (0 until a.count).map { (a.getItem(it) as FavoritesScreen.Row).title } }

    private fun titles() = list("search:list").adapter.let { a -> (0 until a.count).map { (a.getItem(it) as SearchDocument).title } }

    /** The image that the row's artwork view shows, or null. */
    private fun poster(tag: String) =
        d.views().firstOrNull { it.tag == tag }?.let { row -> d.views(row).filterIsInstance<LibraryArtworkView>().single().drawable }

    /**
     * Only shown views count, so a hidden view with the same tag is ignored.
     */
    private fun category(id: String) = d.views().firstOrNull { it.tag == "category:$id" && it.isShown } as TextView?

    private fun tab(section: String) = d.click(d.views().single { it.tag == "favorite:section:$section" })

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Types a PIN into the PIN prompt and confirms it. */
    private fun pin(value: String) {
        // Waits for a prompt to be showing before typing into it.
        later { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The prompt must hold exactly one EditText.
        d.views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(value)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work posted by the click, so callers can assert at once.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The parental scope's keys, which the PIN, the locks and their grants are stored under. */
class ParentalScopeKeysTest {
    @Test
    fun parentalScopesKeepAccountsAndProvidersApart() {
        // Builds a media summary in which only the base URL and username vary.
        fun media(url: String, user: String) = MediaConfigSummary(StandIns.XTREAM_ACCESS_ID, "harbour", MediaProtocol.XTREAM, true,
            Capabilities(true, true, true, true, true), null, XtreamSummary("xtream.standin", true, true), XtreamConfig(url, user, "pw"))
        val scope = ParentalScope.from(media("https://xtream.standin/", "viewer"), "device-1")
        // All three keys are 64 lowercase hex characters.
        assertTrue(listOf(scope.key, scope.accessKey, scope.legacyKey!!).all { Regex("[0-9a-f]{64}").matches(it) })
        // A trailing slash on the base URL does not change the key.
        assertEquals(scope.key, ParentalScope.from(media("https://xtream.standin", "viewer"), "device-1").key)
        // A different user, a different device and the legacy key give four distinct values, so
        // none of the keys collide.
        assertEquals(4, setOf(scope.key, ParentalScope.from(media("https://xtream.standin", "other"), "device-1").key,
            ParentalScope.from(media("https://xtream.standin", "viewer"), "device-2").key, scope.legacyKey).size)
    }
}
