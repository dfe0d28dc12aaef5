package biz.alvavan.universalplayer.session

import android.app.Application
import android.os.Build
import biz.alvavan.universalplayer.api.HttpMemberApi
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.XtreamConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Sign-in, restore, sign-out and access selection through SessionController, MemberSessionCoordinator,
 * HttpMemberApi and its default HttpsMemberTransport, joined as PocApplication joins them, against a
 * local HTTPS member backend that answers as its protocol says. Robolectric has no Android keystore, so
 * the session store keeps the credential in its private fallback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A fresh install id per test instance; the stores and the coordinator all receive it, so a
     * store built later with the same id and base reads what an earlier one wrote.
     */
    private val installId = UUID.randomUUID().toString()
    /**
     * JUnit creates a new instance for each test, so Backend state never carries over between
     * tests.
     */
    private val backend = Backend()
    private lateinit var server: HttpsServer
    private lateinit var defaultFactory: SSLSocketFactory
    private lateinit var base: String

    @Before
    fun start() {
        val tls = selfSignedTls()
        // Port 0 lets the OS pick a free port, which base then records.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // Every request under this prefix reaches Backend.handle, which treats the last path
        // segment as the route.
        server.createContext("/cartadmin/member/api/v1/", backend::handle)
        server.start()
        // base includes the chosen port, and both the API client and the stores receive it.
        base = "https://127.0.0.1:${server.address.port}/cartadmin"
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The default factory is global to the JVM; installing the self-signed context lets
        // HttpsURLConnection accept this server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    @After
    fun stop() {
        // The saved factory is put back so that later tests see the JVM default again.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.stop(0)
    }

    /**
     * The store that androidMemberSessionStore builds, less the private directory's owner and mode
     * checks, which Robolectric's Os can't answer (its stat gives uid 0 and fstat mode 0).
     */
    private fun store(): MemberSessionStore {
        // The primary directory, holding the encrypted blob.
        val directory = File(context.noBackupFilesDir, "member-auth")
        // The fallback directory. The first test checks that session.bin lands here, because no
        // Android keystore is available.
        val fallback = File(context.noBackupFilesDir, "member-auth-private")
        // The two lambdas report whether each directory holds session data. store() may be called
        // many times per test because every instance reads the same files.
        return CompatibleMemberSessionStore(
            EncryptedMemberSessionStore(AndroidMemberSessionBlob(directory), AndroidMemberSessionKeys("member-session"), installId, base),
            PrivateMemberSessionStore(AndroidMemberSessionBlob(fallback), installId, base),
            { memberSessionDataPresent(directory) },
            { memberSessionDataPresent(fallback) },
        )
    }

    private fun controller(): SessionController {
        // Runs work on the calling thread, so login, logout and access selection have finished and
        // set state by the time they return.
        val direct = Executor { it.run() }
        val client = HttpMemberApi(
            baseUrl = base,
            appPackage = "com.example.app",
            appVersion = "1.0.6",
            deviceName = Build.MODEL,
        )
        return SessionController(
            authentication = MemberSessionCoordinator(api = client, store = store(), installId = installId),
            worker = direct,
            main = direct,
            false,
        ).also { it.restoreSession() }
    }

    private fun signedIn(): SessionController = controller().also {
        // Backend checks only the password, so the padded id proves only that sign-in goes through
        // with surrounding spaces.
        assertTrue(it.login(" member@example.org ", PASSWORD))
    }

    @Test
    fun signInStoresTheSessionAndLoadsTheAccesses() {
        val controller = signedIn()
        assertTrue(controller.state.loggedIn)
        assertEquals(listOf(7L, 8L), controller.state.accesses.map { it.accessId })
        // A sign-in makes exactly two requests: the login, then the access list.
        assertEquals(listOf("login.php", "accesses.php"), backend.routes)
        // The store holds the refresh token that the login grant issued.
        assertEquals(backend.refresh, store().read()?.refreshToken)
        assertTrue(File(context.noBackupFilesDir, "member-auth-private/session.bin").exists())
    }

    @Test
    fun startRestoresWithARotatedTokenAndSignOutWipesBothEnds() {
        signedIn()
        val first = backend.refresh
        val restored = controller()
        assertTrue(restored.state.loggedIn)
        assertEquals(2, restored.state.accesses.size)
        // Restoring the second controller refreshed exactly once, using the token from sign-in.
        assertEquals(first, backend.refreshedFrom.single())
        assertEquals(backend.refresh, store().read()?.refreshToken)
        // The refresh rotated the token, and the store now holds the new one.
        assertTrue(backend.refresh != first)

        assertTrue(restored.logout())
        assertEquals("Signed out.", restored.state.status)
        assertFalse(restored.state.loggedIn)
        assertNull(store().read())
        // logout records the bearer token when one is sent, and otherwise the body's refresh
        // token; here that value equals the current refresh token.
        assertEquals(listOf(backend.refresh), backend.loggedOut)
        // logout set revoked, so a new controller's restore is refused and it starts signed out.
        assertFalse(controller().state.loggedIn)
    }

    @Test
    fun selectingAnAccessBringsItsMediaConfigurationToTheState() {
        val controller = signedIn()
        // Access 7 is answered with an Xtream media configuration.
        assertTrue(controller.selectAccess(7))
        val xtream = controller.state.media!!.privateConfig as XtreamConfig
        assertEquals("https://xtream.tv-provider.net" to "user-5e1f9a", xtream.baseUrl to xtream.username)
        assertEquals("PIPELINE: PASS", controller.state.status)
        assertTrue(controller.backToAccesses())
        // Access 8 is answered with a Stalker configuration carrying MAC, and selecting it
        // replaces the first selection.
        assertTrue(controller.selectAccess(8))
        val stalker = controller.state.media!!.privateConfig as StalkerConfig
        assertEquals(MAC, stalker.mac)
        assertEquals(8L, controller.state.selectedAccess?.accessId)
    }

    @Test
    fun aWrongPasswordShowsItsErrorAndStoresNothing() {
        val controller = controller()
        // login returns true even though sign-in fails, so the state, not the return value, shows
        // the outcome.
        assertTrue(controller.login("member@example.org", "not-the-password"))
        assertEquals("Sign-in failed. Check your ID/email and password.", controller.state.status)
        assertFalse(controller.state.loggedIn)
        assertNull(store().read())
    }

    @Test
    fun anExpiredAccessTokenRefreshesOnceAndRetries() {
        val controller = signedIn()
        val session = backend.sessionId
        // Every bearer request now gets 401 access_expired until a refresh clears the flag.
        backend.expireAccess = true
        assertTrue(controller.selectAccess(7))
        assertEquals(7L, controller.state.media?.accessId)
        // After the two sign-in routes: a failed media-config call, one refresh, then a successful
        // retry.
        assertEquals(listOf("media-config.php", "refresh.php", "media-config.php"), backend.routes.drop(2))
        // The session id is unchanged and the generation went from 0 to 1, so the retry followed a
        // refresh and not a new login.
        assertEquals(session to 1L, backend.sessionId to backend.generation)
        assertEquals(backend.refresh, store().read()?.refreshToken)
    }

    @Test
    fun aSessionEndingCodeWipesTheSession() {
        val controller = signedIn()
        // Every bearer request is now answered with 401 session_revoked.
        backend.revoked = true
        assertTrue(controller.reloadAccesses())
        assertFalse(controller.state.loggedIn)
        assertEquals("Session expired or revoked. Please sign in again.", controller.state.status)
        // No refresh.php follows the revocation code; the session is dropped straight away.
        assertEquals(listOf("accesses.php"), backend.routes.drop(2))
        assertNull(store().read())
    }

    /** A TLS context whose key and only trusted certificate are a fresh self-signed one for 127.0.0.1. */
    private fun selfSignedTls(): SSLContext {
        // Only the path is kept: the empty file is deleted for keytool to create, and deleteOnExit
        // removes what keytool writes.
        val file = File.createTempFile("member-tls", ".p12").apply { delete(); deleteOnExit() }
        // Uses the keytool of the running JDK.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "member", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", "changeit",
        ).redirectErrorStream(true).start()
        // A nonzero exit code means no keystore was written, and the test fails here.
        assertEquals(0, made.waitFor())
        // STORE_PASS must match the -storepass argument above.
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASS) } }
        // A trust store whose only entry is the new certificate.
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("member", keys.getCertificate("member"))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, STORE_PASS) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers
        // The same context serves the server through its key managers and the client through its
        // trust managers.
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    /**
     * The member backend's login, refresh, accesses, media-config and logout routes, with one member
     * and one session, answering in the envelope and data shapes of the member protocol.
     */
    private class Backend {
        /**
         * Each route name in arrival order, including failed calls.
         */
        val routes = mutableListOf<String>()
        val refreshedFrom = mutableListOf<String>()
        val loggedOut = mutableListOf<String>()
        var access = ""
        var refresh = ""
        var sessionId = ""
        /**
         * Reset to 0 at login and raised by one on each refresh.
         */
        var generation = 0L
        var expireAccess = false
        var revoked = false
        private var installId = ""
        private var appPackage = ""
        private val deviceId = UUID.randomUUID().toString()
        private val random = SecureRandom()

        /**
         * The finally block always closes the exchange, including when answer throws on a missing
         * body field.
         */
        fun handle(exchange: HttpExchange) = try {
            // The last path segment, so a path ending in "/v1/login.php" gives "login.php".
            val route = exchange.requestURI.path.substringAfterLast('/')
            routes += route
            // An empty body is parsed as "{}", so routes without a body still get a JSONObject.
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
            // Null when no Authorization header is sent, which marks a request as unauthenticated.
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, data) = answer(route, exchange.requestURI.query, body, bearer)
            // Status 200 wraps data with success true; every other status carries the value as an
            // error string.
            val envelope = if (status == 200) JSONObject().put("success", true).put("data", data)
            else JSONObject().put("success", false).put("error", data)
            val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }

        private fun answer(route: String, query: String?, body: JSONObject, bearer: String?): Pair<Int, Any> {
            // Revocation is checked before expiry, and both checks apply only to bearer requests,
            // so login and refresh pass through them.
            if (bearer != null && revoked) return 401 to "session_revoked"
            // Only the latest access token is accepted, so a token replaced by a refresh also gets
            // access_expired.
            if (bearer != null && (bearer != access || expireAccess)) return 401 to "access_expired"
            return when (route) {
                "login.php" -> if (body.getString("password") != PASSWORD) 401 to "invalid_credentials" else {
                    installId = body.getString("install_id")
                    appPackage = body.getString("app_package")
                    sessionId = UUID.randomUUID().toString()
                    generation = 0
                    200 to grant()
                }
                "refresh.php" -> if (revoked || body.getString("refresh_token") != refresh) 401 to "invalid_refresh" else {
                    refreshedFrom += refresh
                    generation += 1
                    expireAccess = false
                    200 to grant()
                }
                "accesses.php" -> 200 to JSONObject().put("status", "ok")
                    .put("accesses", JSONArray().put(access(7, "mtb_ultimate", null)).put(access(8, "diablo", MAC)))
                "media-config.php" -> 200 to mediaConfig(query!!.substringAfter("access_id=").toLong())
                "logout.php" -> {
                    loggedOut += if (bearer == null) body.getString("refresh_token") else bearer
                    // Revoking on logout makes every later refresh and bearer request fail.
                    revoked = true
                    200 to JSONObject().put("logged_out", true).put("session_id", sessionId)
                }
                else -> 404 to "not_found"
            }
        }

        private fun grant(): JSONObject {
            // Each grant replaces both tokens.
            access = token("ma1_")
            refresh = token("mr1_")
            return JSONObject()
                .put("grant", JSONObject().put("session_id", sessionId).put("generation", generation)
                    .put("token_type", "Bearer").put("access_token", access).put("access_expires_at", TIME)
                    .put("refresh_token", refresh).put("refresh_expires_at", JSONObject.NULL))
                .put("member", JSONObject().put("login_id", "member01").put("display_name", "")
                    .put("preferred_lang", "en"))
                .put("device", JSONObject().put("id", deviceId).put("install_id", installId)
                    .put("device_name", "TV").put("app_package", appPackage).put("app_version", "1.0.6")
                    .put("selected_order_item_id", JSONObject.NULL).put("created_at", TIME).put("last_seen_at", TIME))
                .put("session", JSONObject().put("id", sessionId).put("created_at", TIME)
                    .put("access_expires_at", TIME).put("idle_expires_at", JSONObject.NULL)
                    .put("absolute_expires_at", JSONObject.NULL))
        }

        /**
         * A null mac yields an "xtream" access and any mac yields a "portal" one.
         */
        private fun access(id: Int, serviceKey: String, mac: String?) = JSONObject()
            .put("access_id", id).put("service_key", serviceKey).put("service_name", "Service $id")
            .put("service_public_name", JSONObject.NULL).put("expires_at", "2030-12-31")
            .put("availability", "available").put("mac", mac ?: JSONObject.NULL)
            .put("portal_present", mac != null).put("connection_type", if (mac == null) "xtream" else "portal")

        private fun mediaConfig(id: Long): JSONObject {
            // Id 7 is Xtream; any other id is answered as Stalker.
            val xtream = id == 7L
            return JSONObject().put("access_id", id).put("service_key", if (xtream) "mtb_ultimate" else "diablo")
                .put("protocol", if (xtream) "xtream" else "stalker").put("media_available", true)
                .put("capabilities", JSONObject().put("live", true).put("epg", true).put("movies", true)
                    .put("series", false).put("catchup", xtream))
                .put("stalker", if (xtream) JSONObject.NULL else JSONObject()
                    .put("portal_url", "http://portal.tv-provider.net/c/").put("mac", MAC)
                    .put("device_id_1", JSONObject.NULL).put("device_id_2", JSONObject.NULL))
                .put("xtream", if (!xtream) JSONObject.NULL else JSONObject()
                    .put("base_url", "https://xtream.tv-provider.net").put("username", "user-5e1f9a")
                    .put("password", "pass-8c2d4b"))
        }

        /**
         * The prefix followed by 32 random bytes as 64 lowercase hex digits.
         */
        private fun token(prefix: String) =
            prefix + ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val PASSWORD = "correct horse battery"
        const val MAC = "00:1A:79:00:00:01"
        const val TIME = "2030-01-01T00:00:00Z"
        /**
         * Must equal the -storepass value given to keytool.
         */
        val STORE_PASS = "changeit".toCharArray()
    }
}
