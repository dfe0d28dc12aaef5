/*
 * Drives the account features end to end against AccountBackend, with executors that run every
 * task on the calling thread so each controller call has finished before the assertion after it.
 * Separate tests cover the email step, registration, the account-state notice, the support chat
 * and token refresh. Each test checks the backend's recorded routes, bodies and queries to see
 * which requests went out and in what order. Screens are read through their child views by index,
 * so reordering a screen's children breaks these lookups.
 */
package biz.alvavan.universalplayer.account

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.account.AccountBackend.Companion.BASE
import biz.alvavan.universalplayer.account.LoginFlowController.Stage
import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.api.AccountHttpApi
import biz.alvavan.universalplayer.design.ServiceSkins
import biz.alvavan.universalplayer.design.SkinId
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The account jobs through LoginFlowController, RegistrationController, AccountStateController and
 * SupportController with their screens, each built on AccountHttpApi and SessionController as
 * PocApplication builds them (the executors run in place), against AccountBackend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val skin = ServiceSkins.palette(context, SkinId.NEUTRAL)
    private val backend = AccountBackend()
    /**
     * Runs each task at once on the caller's thread, so both the background work and its result
     * delivery complete inside the call that queued them.
     */
    private val direct = Executor { it.run() }
    private val api = AccountHttpApi(BASE)

    /**
     * JUnit makes a new instance, and so a new backend, for each test; this closes it afterwards.
     */
    @After
    fun stop() = backend.close()

    @Test
    fun emailFirstStepChoosesPasswordOrRegistrationAndFallsBackToClassic() {
        val controller = backend.controller()
        // The predicate lets the flow act only while the session is not logged in, restoring or
        // busy; the last two arguments are the executors.
        val flow = LoginFlowController(api, { "0b7a3c52-5f0e-4a53-9a43-2f1d1a0c9e11" }, "com.example.app", {
            !controller.state.loggedIn && !controller.state.restoringSession && !controller.state.busy
        }, direct, direct)
        assertTrue(flow.next(" Member@Example.ORG "))
        assertEquals(Stage.PASSWORD to "member@example.org", flow.state.stage to flow.state.email)
        assertEquals("member@example.org", backend.bodies.last().getString("email"))
        assertTrue(flow.back())
        // An address the backend does not know leads to the registration stage instead of the
        // password stage.
        assertTrue(flow.next("new@example.org"))
        assertEquals(Stage.REGISTER, flow.state.stage)
        flow.back()
        // With nextStepLimited the backend rate-limits the lookup, and the flow falls back to the
        // classic form while keeping the error.
        backend.nextStepLimited = true
        assertTrue(flow.next("new@example.org"))
        assertEquals(Stage.CLASSIC to AccountError.RATE_LIMITED, flow.state.stage to flow.state.error)
        flow.back()
        // Empty and malformed addresses are refused before any request is made.
        assertFalse(flow.next(""))
        assertFalse(flow.next("member example.org"))
        assertEquals(Stage.EMAIL to AccountError.INVALID_INPUT, flow.state.stage to flow.state.error)
        // Three lookups reached the backend: member, new, and the rate-limited new; the two
        // refused inputs added none.
        assertEquals(3, backend.routes.count { it == "auth-next-step.php" })
        // Choosing the classic sign-in while a lookup waits drops the lookup and leaves the form usable.
        val waiting = mutableListOf<Runnable>()
        // This background executor only queues the task, so the lookup is still pending when
        // classic() is called.
        val slow = LoginFlowController(api, { "0b7a3c52-5f0e-4a53-9a43-2f1d1a0c9e11" }, "com.example.app", { true }, { waiting += it }, direct)
        assertTrue(slow.next("member@example.org"))
        slow.classic()
        // Running the stale lookup afterwards must neither move the flow off CLASSIC nor leave it
        // busy.
        waiting.forEach(Runnable::run)
        assertEquals(Stage.CLASSIC to false, slow.state.stage to slow.state.busy)
    }

    @Test
    fun registrationSignsInToTheNewAccountAndShowsWhyItFailed() {
        val controller = backend.controller()
        val registration = RegistrationController(api, controller, direct, direct)
        val screen = RegistrationScreen(context, skin, registration, "en", {}, {})
        // Each registration state is pushed into screen.update, so the message view below reflects
        // the latest result.
        registration.observe(screen::update)
        // The form is the only child of the ScrollView at index 1 of the screen.
        val form = (screen.getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout
        fun create(name: String, email: String): String {
            // For i = 0, 1, 2 the inputs at 1, 3 and 5 get name, email and password; the button at
            // 7 submits and the view at 6 shows the message.
            listOf(name, email, "secret-pass").forEachIndexed { i, text -> (form.getChildAt(1 + 2 * i) as EditText).setText(text) }
            (form.getChildAt(7) as Button).performClick()
            return (form.getChildAt(6) as TextView).text.toString()
        }

        // An email the backend already holds comes back as account_exists.
        assertEquals(context.getString(R.string.account_exists), create("newbie", "member@example.org"))
        assertEquals(context.getString(R.string.account_invalid), create("x", "new@example.org"))
        // Only the duplicate-email attempt reached register.php; the one-letter name was refused
        // before sending.
        assertEquals(listOf("register.php"), backend.routes.filter { it == "register.php" })
        assertEquals(context.getString(R.string.account_created_connecting), create("newbie", "new@example.org"))
        assertTrue(registration.state.created && !registration.state.autoLoginFailed && !registration.state.busy)
        assertTrue(controller.state.loggedIn)
        // After creating the account, the controller signs in with the new name as identifier.
        assertEquals("newbie", backend.bodies[backend.routes.lastIndexOf("login.php")].getString("identifier"))
        // The password input at index 5 is emptied after success.
        assertEquals("", (form.getChildAt(5) as EditText).text.toString())
    }

    @Test
    fun accountStateShowsTheVerificationNoticeAndResendsIt() {
        // Constructing the controller loads the account state at once through the direct
        // executors, so the notice is set before any other call.
        val state = AccountStateController(backend.signedIn(), api, direct, direct)
        assertEquals(true, state.state.emailVerificationRequired)
        assertTrue(state.resendVerification())
        assertEquals(AccountStateController.ResendOutcome.ACCEPTED, state.state.resendOutcome)
        // A second resend in a row is still sent but is answered as rate limited; both calls
        // return true.
        assertTrue(state.resendVerification())
        assertEquals(AccountStateController.ResendOutcome.RATE_LIMITED, state.state.resendOutcome)
        backend.verified = true
        // A forced refresh after verification clears the notice together with the last resend
        // outcome.
        assertTrue(state.refresh(force = true))
        assertEquals(false to null, state.state.emailVerificationRequired to state.state.resendOutcome)
        assertEquals(2, backend.routes.count { it == "resend-verification.php" })
    }

    @Test
    fun supportChatPagesSendsAndMarksRead() {
        // Sixty messages exceed one page of 50, so the first load leaves older ones behind.
        repeat(60) { backend.supportMessage("Answer $it") }
        val polls = mutableListOf<() -> Unit>()
        // Every scheduled poll is kept in polls, and cancelling its task removes it, so polls.size
        // counts live polls.
        val support = SupportController(backend.signedIn(), api, direct, direct, SupportScheduler { _, action ->
            polls += action
            SupportTask { polls -= action }
        })
        val screen = SupportScreen(context, skin, support) {}
        support.observe(screen::update)
        val bubbles = (screen.getChildAt(2) as ScrollView).getChildAt(0) as LinearLayout
        support.bind()
        // After bind alone, availability and the unread count of 60 are already known.
        assertEquals(true to 60, support.state.available to support.state.unread)
        support.setForeground(true)
        support.setVisible(true)
        // Foreground and visible together load the newest page of 50.
        assertEquals(50, bubbles.childCount)
        assertTrue(support.state.hasOlder)
        assertEquals(View.VISIBLE, screen.getChildAt(1).visibility)
        support.refresh(older = true)
        // Loading older fetches the remaining 10, giving ids 101 through 160 in order.
        assertEquals((101L..160L).toList(), support.state.messages.map { it.id })
        assertFalse(support.state.hasOlder)

        // Text of only whitespace fails locally with INVALID_INPUT shown in the view at index 3,
        // and no request is sent.
        assertFalse(support.send("  \n "))
        assertEquals(AccountError.INVALID_INPUT, support.state.error)
        assertEquals(context.getString(R.string.account_invalid), (screen.getChildAt(3) as TextView).text.toString())
        assertEquals(0, backend.routes.count { it == "support-message.php" })
        assertTrue(support.send("Hello, my channels stopped"))
        // The 60 loaded bubbles plus the sent message.
        assertEquals(61, bubbles.childCount)
        assertTrue((bubbles.getChildAt(60) as TextView).text.endsWith("Hello, my channels stopped"))
        // After sending, the controller asks only for messages newer than 160, its newest id.
        assertEquals(listOf("support-messages.php?limit=50&after_id=160"), backend.queries.takeLast(1))
        assertEquals(1, polls.size)

        // Marking 160 displayed posts it as last seen, clears the unread count and marks every
        // support message read.
        support.markDisplayed(160)
        assertEquals(0, support.state.unread)
        assertTrue(support.state.messages.filter { it.fromSupport }.all { it.read })
        assertEquals("160", backend.bodies.last().getString("last_seen_message_id"))
    }

    @Test
    fun anExpiredAccessTokenOnAnAccountCallRefreshesOnceAndRetries() {
        val controller = backend.signedIn()
        val generation = backend.generation
        // With this access token the backend rejects the first account-state call, as the routes
        // below show.
        backend.access = "ma1_expired"
        val state = AccountStateController(controller, api, direct, direct)
        assertEquals(true, state.state.emailVerificationRequired)
        assertNull(state.state.error)
        // One refresh between the rejected call and its retry; generation grows by exactly one and
        // the session stays logged in.
        assertEquals(listOf("account-state.php", "refresh.php", "account-state.php"), backend.routes.takeLast(3))
        assertEquals(generation + 1, backend.generation)
        assertTrue(controller.state.loggedIn)
    }
}
