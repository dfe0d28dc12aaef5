/*
 * Walks MainActivity through start, sign-in, access, sign-up, support, recovery and language
 * flows. Each step acts on views and then waits through until, which idles the main looper while
 * the app's workers answer. The activity comes from d, which builds and sets it up on first use.
 * The first test builds its own with only create, so that it can see the screen before start. Each
 * test relies on ScreenJobs to reset StandIns and to end the activity afterwards.
 */
package biz.alvavan.universalplayer

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import biz.alvavan.universalplayer.media.design.MediaSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIns

/**
 * The start and the account screens through MainActivity and PocApplication as the manifest joins
 * them, against the stand-in member backend.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest : ScreenJobs() {
    /**
     * The first read builds and sets up the activity through the driver's lazy start.
     */
    private val activity get() = d.activity
    private val app get() = activity.application as PocApplication

    @Test
    fun startRestoresThenShowsTheSignInView() {
        // Only create has run, so the check sees the restoring screen before start and resume.
        val created = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(d.views(created.get().window.decorView).any { it is ProgressBar })
        created.start().resume().visible()
        d.until { created.get().findViewById<View>(R.id.login_identifier)?.isShown == true }
        assertTrue(d.views(created.get().window.decorView).any { it is TextView && it.text == created.get().getString(R.string.account_signup) })
    }

    @Test
    fun signInOpenAnAccessGoBackAndSignOut() {
        signInView()
        press(R.id.login_submit)
        shows(R.string.account_invalid)
        // Rejecting the empty identifier must leave the login flow idle, not stuck busy.
        assertFalse(app.loginFlow.state.busy)
        type(R.id.login_identifier, StandIns.MEMBER_EMAIL)
        press(R.id.login_submit)
        // A known e-mail moves the form on to its password step.
        until { activity.findViewById<View>(R.id.login_password)?.isShown == true }
        press(R.id.login_submit)
        shows(R.string.presentation_enter_credentials)
        // Asking for the missing password must not leave the session controller busy.
        assertFalse(app.controller.state.busy)
        type(R.id.login_password, "Wrong-Password-1")
        press(R.id.login_submit)
        shows(R.string.presentation_invalid_credentials)
        type(R.id.login_password, StandIns.MEMBER_PASSWORD)
        press(R.id.login_submit)
        shows("Harbour TV (Xtream)")

        // Access rows carry their access id as their tag.
        click(views().first { it.tag == StandIns.XTREAM_ACCESS_ID })
        val access = app.controller.state.accesses.single { it.accessId == StandIns.XTREAM_ACCESS_ID }
        until { app.controller.state.media != null }
        // The date goes through the same presentation call the screen uses, so the check does not
        // depend on a date format.
        shows(activity.getString(R.string.service_active_until, biz.alvavan.universalplayer.design.DesignPresentation.expiration(access.expiresAt, activity)))
        assertTrue(activity.findViewById<View>(R.id.watch_action)!!.isShown)

        // Back from the service screen returns to the access list and clears the selected access.
        @Suppress("DEPRECATION") activity.onBackPressed()
        shows("Harbour TV (portal)")
        assertEquals(null, app.controller.state.selectedAccess)
        click(R.string.sign_out)
        until { activity.findViewById<View>(R.id.login_identifier)?.isShown == true }
        assertFalse(app.controller.state.loggedIn)
    }

    @Test
    fun createAnAccountWriteToSupportRecoverAndSwitchToFrench() {
        signInView()
        click(R.string.account_signup)
        @Suppress("DEPRECATION") activity.onBackPressed()
        until { activity.findViewById<View>(R.id.login_identifier)?.isShown == true }
        click(R.string.account_signup)
        // Takes the first three EditTexts in tree order, so the sign-up form must show name,
        // e-mail and password in that order.
        val (name, email, password) = views().filterIsInstance<EditText>()
        name.setText("harbour_new")
        email.setText("new@members.example")
        password.setText("Quay-Side-42")
        click(R.string.account_create)
        shows(R.string.accesses_title)
        // A new account lands on the access list with no access yet.
        shows(R.string.presentation_no_accesses)

        until { views().any { it is TextView && it.text == activity.getString(R.string.account_support) && it.isShown } }
        click(R.string.account_support)
        // The single field turns enabled once the conversation has loaded.
        until { views().filterIsInstance<EditText>().singleOrNull()?.isEnabled == true }
        views().filterIsInstance<EditText>().single().setText("Where is my access?")
        click(R.string.account_send)
        until { texts().any { it.contains("Where is my access?") } }

        @Suppress("DEPRECATION") activity.onBackPressed()
        click(R.string.sign_out)
        signInView()
        // With checkActivities on, Robolectric throws when no activity resolves the intent, so the
        // app shows its browser-unavailable toast; once it is turned off, the start is recorded
        // and read below.
        shadowOf(activity.application).checkActivities(true)
        click(R.string.account_forgot)
        assertEquals(activity.getString(R.string.account_browser_unavailable), ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).checkActivities(false)
        click(R.string.account_forgot)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(BuildConfig.PRODUCT_RECOVERY_URL, browser.dataString)

        click(views().first { it is TextView && it.text == "Français" })
        until { texts().contains("Bienvenue") }
        assertTrue(texts().contains("Créer un compte"))
        // The French labels must also hold past sign-in, in the live section.
        d.openSection(StandIns.XTREAM_ACCESS_ID, MediaSection.LIVE)
        assertTrue(texts().containsAll(listOf("Mon compte", "Liste")))
    }

    private fun signInView() {
        until { activity.findViewById<View>(R.id.login_identifier)?.isShown == true }
    }

    private fun until(condition: () -> Boolean) = d.until(condition)
    private fun views() = d.views()
    private fun texts() = d.texts()
    private fun shows(text: String) = d.shows(text)
    private fun shows(resource: Int) = d.shows(resource)
    private fun type(id: Int, value: String) = d.type(id, value)
    private fun press(id: Int) = d.press(id)
    private fun click(view: View) = d.click(view)
    private fun click(resource: Int) = d.click(resource)
}
