/*
 * Runs analytics and device identity against AccountBackend on a signed-in session. Two tests go
 * through real background sending and wait with until for the backend to record the expected
 * route. The token test builds AnalyticsRuntime by hand and calls pulse itself, so every send
 * happens on the test thread. ShadowSystemClock moves elapsed time so update intervals fall due
 * without real waiting, and each test checks request bodies and the bearer token recorded with
 * each route.
 */
package biz.alvavan.universalplayer.analytics

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.SystemClock
import android.provider.Settings
import biz.alvavan.universalplayer.account.AccountBackend
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock

/**
 * AndroidAnalytics and androidDeviceIdentity as PocApplication builds them, on a signed-in
 * SessionController, sending to their fixed endpoints, which AccountBackend answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = AccountBackend()

    @After
    fun stop() = backend.close()

    /**
     * Checks every 20 ms for up to 15 s; on timeout check fails with the routes seen so far, which
     * shows how far the exchange got.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { backend.routes.toString() }
            Thread.sleep(20)
        }
    }

    @Test
    fun foregroundWithASessionOpensARunAndSendsUpdates() {
        val controller = backend.signedIn()
        val analytics = AndroidAnalytics(context, { controller }, { false })
        try {
            analytics.foreground(true)
            until { "open" in backend.routes }
            // Seven seconds of clock advance makes the first update after open due; it carries seq
            // 1.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
            until { "update" in backend.routes }
        } finally {
            // Called in finally, so analytics is switched off on every exit, before @After closes
            // the backend.
            analytics.configurePilot("disable", null)
        }
        val open = backend.bodies[backend.routes.indexOf("open")]
        assertEquals("1.0.6", open.getJSONObject("app").getString("version_name"))
        val update = backend.bodies[backend.routes.indexOf("update")]
        assertEquals(1L to true, update.getLong("seq") to update.getBoolean("is_foreground"))
        assertEquals("app_active", update.getJSONArray("events").getJSONObject(0).getString("type"))
        // The update is sent with the session's current access token as bearer.
        assertEquals(backend.access, backend.bearers[backend.routes.indexOf("update")])
    }

    /**
     * The JVM's HttpsURLConnection drops a 401 body on a streamed POST (Android's keeps it), so the
     * runtime is joined here as AndroidAnalytics joins it, with the endpoint answering in place.
     */
    @Test
    fun anAccessExpiredRejectionRefreshesTheSessionOnceAndResends() {
        val controller = backend.signedIn()
        // Answers in place: the request body and bearer go straight to backend.reply for
        // analytics.php, and its status and body become the response.
        val endpoint = object : AnalyticsHttpTransport {
            override fun execute(request: AnalyticsHttpRequest) = backend
                .reply("analytics.php", null, JSONObject(String(request.body)), request.bearer)
                .let { (status, body) -> AnalyticsHttpResponse(status, body) }
        }
        // The collector reads time from SystemClock.elapsedRealtime, which ShadowSystemClock
        // advances below.
        val runtime = AnalyticsRuntime(
            AnalyticsCollector(AnalyticsAppMetadata.create("1.0.6", 6, 35, null, true, 0)!!, SystemClock::elapsedRealtime),
            {
                // The grant key joins epoch and session id as "epoch:sessionId"; a rejection hands
                // its epoch and revision to recoverAnalyticsSession.
                val session = controller.analyticsSessionSnapshot()!!
                AnalyticsGrant("${controller.accountEpoch()}:${session.sessionId}", session.generation, session.accessToken, controller.accountEpoch())
            },
            { token, request -> AnalyticsHttpApi("https://media.example/cartadmin", endpoint).send(request, token) },
            { rejected -> controller.recoverAnalyticsSession(rejected.epoch, rejected.revision) },
        )
        // Enabled and in the foreground, the first pulse sends open.
        runtime.enabled(true)
        runtime.foreground(true)
        runtime.pulse()
        // From here the backend rejects analytics calls with an expired access token.
        backend.expireAnalytics = true
        // First step: the update goes out with the old token, is rejected, and refresh.php runs;
        // second step: the update is sent again, still as seq 1.
        repeat(2) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
            runtime.pulse()
        }
        val sent = backend.routes.filter { it in setOf("open", "update", "refresh.php") }
        assertEquals(listOf("open", "update", "refresh.php", "update"), sent)
        val updates = backend.routes.withIndex().filter { it.value == "update" }.map { it.index }
        assertEquals(listOf(1L, 1L), updates.map { backend.bodies[it].getLong("seq") })
        // The first update carried the token from before the refresh, the resend the new one.
        assertNotEquals(backend.bearers[updates[0]], backend.access)
        assertEquals(backend.access, backend.bearers[updates[1]])
        // Generation 1 means exactly one refresh happened.
        assertEquals(1L, backend.generation)
    }

    @Test
    fun deviceIdentityObservesAPseudonymWhenTheSignerMatches() {
        val signature = Signature("30820102")
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        // The package's signing info is replaced so the app reports this one signature as its
        // signer.
        shadowOf(signing).setSignatures(arrayOf(signature))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "1A2B3C4D5E6F7081")
        // SHA-256 of the signature bytes as two lowercase hex digits per byte, so the backend's
        // expected signer matches the app's.
        backend.signer = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val controller = backend.signedIn()
        // Starting in the foreground runs the exchange: a scope request, then observe.
        androidDeviceIdentity(context, controller).foreground(true)
        until { "observe" in backend.routes }
        val scope = backend.bodies[backend.routes.indexOf("scope")]
        val observe = backend.bodies[backend.routes.indexOf("observe")]
        assertEquals(1, scope.getInt("version"))
        // The pseudonym is 64 lowercase hex characters.
        assertTrue(observe.getString("pseudonym").matches(Regex("[a-f0-9]{64}")))
        assertEquals(backend.access, backend.bearers[backend.routes.indexOf("observe")])
    }
}
