package biz.alvavan.universalplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import biz.alvavan.universalplayer.media.design.MediaSection
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.Security
import standin.AndroidKeyStoreProvider
import standin.StandIns

/** What the job tests through MainActivity share: the stand-ins from their seed, the keystore, the activity ended after. */
abstract class ScreenJobs {
    companion object {
        @BeforeClass @JvmStatic
        fun servers() = StandIns.start()
    }

    internal val d = ScreenDriver()

    @Before
    fun reset() {
        StandIns.reset()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    // Ends the activity, so that its player and the app's runs end with the test and no later test hears from them;
    // the app's analytics pulses outlive the activity until they are turned off.
    @After
    fun close() {
        if (!d.started) return
        d.controller.pause().stop().destroy()
        d.app.analytics.configurePilot("disable", null)
    }
}

/** Drives MainActivity as a user does: waits on the main looper, finds views by text or tag, clicks. */
internal class ScreenDriver {
    private val starting = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val controller: ActivityController<MainActivity> by starting
    val activity: MainActivity get() = controller.get()
    val app get() = activity.application as PocApplication
    val started get() = starting.isInitialized()

    /** Signs the stand-in member in, opens the access and then the section from the service home. */
    fun openSection(accessId: Long, section: MediaSection) {
        until { activity.findViewById<View>(R.id.login_identifier)?.isShown == true }
        app.controller.login(StandIns.MEMBER_EMAIL, StandIns.MEMBER_PASSWORD)
        until { views().any { it.tag == accessId && it.isShown } }
        click(views().first { it.tag == accessId && it.isShown })
        until { app.controller.state.media != null && views().any { it.tag == "section:$section" && it.isShown } }
        click(views().first { it.tag == "section:$section" && it.isShown })
    }

    /** Runs the main looper until the condition holds; the app's workers answer meanwhile. */
    fun until(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out; the screen shows ${texts()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts() = views().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    fun shows(text: String) = until { texts().any { it.contains(text) } }

    fun shows(resource: Int) = shows(activity.getString(resource))

    fun type(id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)

    fun press(id: Int) = click(activity.findViewById<View>(id)!!)

    fun click(view: View) {
        assertTrue(view.isShown && view.isEnabled)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun click(resource: Int) = click(views().first { it is TextView && it.text == activity.getString(resource) && it.isShown })

    fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Clicks the row or cell of a list or grid that carries the tag, as the list's own click does. */
internal fun ScreenDriver.pick(tag: String) {
    until { views().any { it.tag == tag && it.isShown } }
    val row = views().first { it.tag == tag && it.isShown }
    val list = row.parent as android.widget.AdapterView<*>
    val position = list.getPositionForView(row)
    list.performItemClick(row, position, list.getItemIdAtPosition(position))
    shadowOf(Looper.getMainLooper()).idle()
}
