/*
 * Serves the member backend's routes on a loopback HTTPS port. While open, it replaces
 * HttpsURLConnection's default socket factory so connections made through that factory land there,
 * and close puts the old factory back. Each request is logged into routes, queries, bodies and
 * bearers, then answered from mutable fields that tests preset or read. Only the latest access
 * token is accepted, and each login or refresh issues a new token pair. controller builds a
 * SessionController whose executors run inline, so its calls finish before they return.
 */
package biz.alvavan.universalplayer.account

import android.os.Build
import biz.alvavan.universalplayer.api.HttpMemberApi
import biz.alvavan.universalplayer.session.MemberSessionCoordinator
import biz.alvavan.universalplayer.session.MemberSessionStore
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.StoredMemberCredential
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIns

/**
 * A local HTTPS server that answers the member, account, support and analytics routes as the member
 * protocol says, for one member with one session. While it runs, every HTTPS connection of the app
 * (backend.example, media.example, player-backend.example) reaches it; its self-signed certificate
 * names those hosts.
 */
internal class AccountBackend : AutoCloseable {
    /** Route names as they arrive; analytics calls are named by their operation. */
    val routes = CopyOnWriteArrayList<String>()
    val queries = CopyOnWriteArrayList<String>()
    val bodies = CopyOnWriteArrayList<JSONObject>()
    val bearers = CopyOnWriteArrayList<String?>()
    /**
     * Maps e-mail to login id and password; login accepts either the e-mail or the login id, and
     * register adds entries.
     */
    val members = mutableMapOf("member@example.org" to ("member01" to PASSWORD))
    /**
     * Ids rise by one from 101, since message numbers each new entry after the last.
     */
    val messages = mutableListOf<JSONObject>()
    /**
     * The access token of the latest grant; any other bearer gets 401 access_expired.
     */
    var access = ""
    /**
     * Reset to 0 by each login and raised by 1 on each refresh.
     */
    var generation = 0L
    var verified = false
    /**
     * Turned on by the first accepted resend, so later ones get 429 until a test clears it.
     */
    var resendLimited = false
    var nextStepLimited = false
    /** Rejects the next analytics update with a 401 access_expired (the JVM drops that body over HTTPS). */
    @Volatile var expireAnalytics = false
    /**
     * Returned as signer_sha256 in the analytics-device scope reply.
     */
    var signer = ""
    /**
     * Only the refresh token of the latest grant is accepted.
     */
    private var refresh = ""
    private var sessionId = ""
    private var installId = ""
    private var appPackage = ""
    /**
     * One device id for the whole life of this backend, sent in every grant.
     */
    private val deviceId = UUID.randomUUID().toString()
    private val random = SecureRandom()
    private val server: HttpsServer
    private val defaultFactory: SSLSocketFactory

    init {
        // The JVM's default TLS reads the stand-ins' trust store, which their first start makes.
        StandIns.start()
        // Saved before the swap below, so close can restore it.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val tls = tls()
        // Port 0 lets the system pick a free port; Loopback reads the real one from
        // server.address.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // handle keys routes by the last path segment alone, so any path under this prefix ending
        // in login.php is answered as login.
        server.createContext("/cartadmin/member/api/v1/", ::handle)
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(Loopback(tls.socketFactory, server.address.port))
    }

    override fun close() {
        // The default factory goes back before the server stops, so later connections no longer
        // reach this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.stop(0)
    }

    /** SessionController joined as PocApplication joins it, its store kept in memory, restored (signed out). */
    fun controller(installId: String = UUID.randomUUID().toString()): SessionController {
        // Runs tasks on the calling thread, so login and restore have finished when they return.
        val direct = Executor { it.run() }
        val store = object : MemberSessionStore {
            var value: StoredMemberCredential? = null
            override fun read() = value
            override fun write(value: StoredMemberCredential) { this.value = value }
            override fun clear() { value = null }
        }
        val client = HttpMemberApi(BASE, "com.example.app", "1.0.6", Build.MODEL)
        // restoreSession runs against the empty store, so the controller starts signed out.
        return SessionController(MemberSessionCoordinator(client, store, installId), direct, direct, false)
            .also { it.restoreSession() }
    }

    /**
     * check throws IllegalStateException when login fails or leaves the state signed out.
     */
    fun signedIn() = controller().also { check(it.login("member@example.org", PASSWORD) && it.state.loggedIn) }

    fun supportMessage(text: String, read: Boolean = false) = message(true, text, read)

    private fun message(fromSupport: Boolean, text: String, read: Boolean) = JSONObject()
        .put("id", (messages.lastOrNull()?.getLong("id") ?: 100) + 1).put("from_support", fromSupport)
        .put("text", text).put("created_at", TIME).put("has_attachment", false)
        .put("is_auto_reply", false).put("read", read).also { messages += it }

    /** Answers one request as the server does and returns the status and the envelope. */
    fun reply(route: String, query: String?, body: JSONObject, bearer: String?): Pair<Int, String> {
        routes += if (route.startsWith("analytics")) body.getString("operation") else route
        // Route support-messages.php with query after_id=3 is logged as
        // support-messages.php?after_id=3; a null query logs the route alone.
        queries += route + query?.let { "?$it" }.orEmpty()
        bodies += body
        bearers += bearer
        // Splits pairs on & and the first =: before_id=105 gives before_id to 105, and a piece
        // without = maps to itself.
        val parameters = query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // answer runs holding this object's monitor, so one request's changes to members, messages
        // and tokens don't interleave with another's.
        val (status, data) = synchronized(this) { answer(route, parameters, body, bearer) }
        // 200 and 201 wrap data in a success envelope; any other status carries the code string as
        // error, so 409 gives success false with error account_exists.
        return status to (if (status in 200..201) JSONObject().put("success", true).put("data", data)
        else JSONObject().put("success", false).put("error", data)).toString()
    }

    private fun handle(exchange: HttpExchange) = try {
        // A request without a body parses as an empty JSON object, and a missing Authorization
        // header gives a null bearer, which answer lets through.
        val (status, text) = reply(
            exchange.requestURI.path.substringAfterLast('/'), exchange.requestURI.rawQuery,
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }),
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
        )
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The length sent is the byte count of the UTF-8 text, not its character count.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        // Closing in finally ends the exchange even when reply throws; the exception still leaves
        // handle.
        exchange.close()
    }

    private fun answer(route: String, query: Map<String, String>, body: JSONObject, bearer: String?): Pair<Int, Any> {
        // A null bearer skips this check; a token from before the latest login or refresh is
        // refused.
        if (bearer != null && bearer != access) return 401 to "access_expired"
        return when (route) {
            "login.php" -> members.entries.firstOrNull { (email, member) ->
                body.getString("identifier") in setOf(email, member.first) && body.getString("password") == member.second
            }?.let {
                // The install id and package are kept to echo back in the grant's device block.
                installId = body.getString("install_id")
                appPackage = body.getString("app_package")
                sessionId = UUID.randomUUID().toString()
                generation = 0
                200 to grant()
            } ?: (401 to "invalid_credentials")
            "refresh.php" -> if (body.getString("refresh_token") != refresh) 401 to "invalid_refresh" else {
                generation += 1
                200 to grant()
            }
            "accesses.php" -> 200 to JSONObject().put("status", "ok").put("accesses", JSONArray().put(JSONObject()
                .put("access_id", 7).put("service_key", "mtb_ultimate").put("service_name", "Service 7")
                .put("service_public_name", JSONObject.NULL).put("expires_at", "2030-12-31")
                .put("availability", "available").put("mac", JSONObject.NULL)
                .put("portal_present", false).put("connection_type", "xtream")))
            "auth-next-step.php" -> if (nextStepLimited) 429 to "rate_limited"
            else 200 to JSONObject().put("next_step", if (body.getString("email") in members) "login" else "register")
            "register.php" -> when {
                body.getString("email") in members -> 409 to "account_exists"
                else -> {
                    // Stores the login id and password, so the new member can sign in at once.
                    members[body.getString("email")] = body.getString("login_id") to body.getString("password")
                    201 to JSONObject().put("status", "created").put("email_verification_required", true)
                }
            }
            "account-state.php" -> 200 to JSONObject().put("email_verified", verified)
                .put("email_verification_required", !verified)
            "resend-verification.php" -> if (resendLimited) 429 to "rate_limited"
            else 200 to JSONObject().put("status", "accepted").also { resendLimited = true }
            "support-conversation.php" -> 200 to summary().put("support_name", "Support")
            "support-messages.php" -> {
                // With messages 101 to 160: no bounds matches all 60 and returns the newest 50,
                // 111 to 160, with has_more true; after_id 150 returns 151 to 160, oldest first,
                // with has_more false.
                val before = query["before_id"]?.toLong()
                val after = query["after_id"]?.toLong()
                val matching = messages.filter { before == null || it.getLong("id") < before }
                    .filter { after == null || it.getLong("id") > after }
                val page = if (after != null) matching.take(PAGE) else matching.takeLast(PAGE)
                200 to summary().put("messages", JSONArray(page)).put("has_more", matching.size > page.size)
            }
            "support-message.php" -> {
                // The member's own message joins the list as not from support and unread.
                val sent = message(false, body.getString("text"), false)
                201 to JSONObject().put("conversation_id", CONVERSATION).put("message_id", sent.getLong("id"))
            }
            "support-read.php" -> {
                val seen = body.getString("last_seen_message_id").toLong()
                // Only support messages up to the seen id that were still unread are marked; the
                // reply counts those and the unread left.
                val marked = messages.filter { it.getBoolean("from_support") && !it.getBoolean("read") && it.getLong("id") <= seen }
                marked.forEach { it.put("read", true) }
                200 to JSONObject().put("marked_read", marked.size).put("unread_count", unread())
            }
            "analytics.php" -> analytics(body)
            "analytics-device.php" -> 200 to if (body.getString("operation") == "scope") JSONObject()
                .put("status", "ready").put("version", 1).put("scope", hex()).put("signer_sha256", signer)
                .put("derivation_key", hex()).put("scope_ticket", hex())
            else JSONObject().put("status", "observed")
            else -> 404 to "not_found"
        }
    }

    private fun analytics(body: JSONObject): Pair<Int, Any> {
        // open is answered even while expireAnalytics is set, with a new run id each time.
        if (body.getString("operation") == "open") return 200 to JSONObject().put("schema_version", 1)
            .put("run_id", UUID.randomUUID().toString()).put("next_seq", 1).put("playing_interval_seconds", 30)
            .put("idle_interval_seconds", 60).put("stale_after_seconds", 120)
        // One-shot: the flag clears with this rejection, so the next update is accepted.
        if (expireAnalytics) return (401 to "access_expired").also { expireAnalytics = false }
        // accepted_seq echoes the request's seq, which the body must carry.
        return 200 to JSONObject().put("schema_version", 1).put("accepted_seq", body.getLong("seq"))
            .put("status", "accepted").put("last_received_at", "2030-01-01 00:00:00")
    }

    private fun unread() = messages.count { it.getBoolean("from_support") && !it.getBoolean("read") }

    /**
     * conversation_id stays null until any message exists.
     */
    private fun summary() = JSONObject().put("support_available", true)
        .put("conversation_id", if (messages.isEmpty()) JSONObject.NULL else CONVERSATION).put("unread_count", unread())

    private fun grant(): JSONObject {
        // Each grant replaces both tokens, so every earlier access token fails the bearer check in
        // answer.
        access = "ma1_" + hex()
        refresh = "mr1_" + hex()
        return JSONObject()
            .put("grant", JSONObject().put("session_id", sessionId).put("generation", generation)
                .put("token_type", "Bearer").put("access_token", access).put("access_expires_at", TIME)
                .put("refresh_token", refresh).put("refresh_expires_at", JSONObject.NULL))
            .put("member", JSONObject().put("login_id", "member01").put("display_name", "").put("preferred_lang", "en"))
            .put("device", JSONObject().put("id", deviceId).put("install_id", installId)
                .put("device_name", "TV").put("app_package", appPackage).put("app_version", "1.0.6")
                .put("selected_order_item_id", JSONObject.NULL).put("created_at", TIME).put("last_seen_at", TIME))
            .put("session", JSONObject().put("id", sessionId).put("created_at", TIME)
                .put("access_expires_at", TIME).put("idle_expires_at", JSONObject.NULL)
                .put("absolute_expires_at", JSONObject.NULL))
    }

    /**
     * 32 random bytes as two hex digits each, 64 characters in all.
     */
    private fun hex() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Connects every socket to the local server and layers TLS trusting its certificate only. */
    private class Loopback(private val tls: SSLSocketFactory, private val target: Int) : SSLSocketFactory() {
        /**
         * An unconnected socket whose connect ignores the requested address and always dials the
         * server's loopback port.
         */
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) =
                super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), target), timeout)
        }
        /**
         * TLS over an already connected socket keeps the requested host name for the handshake.
         */
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            tls.createSocket(s, host, port, autoClose)
        /**
         * The host-based variants refuse, so only the unconnected-socket and layering paths can
         * reach the server.
         */
        override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
            throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
            throw UnsupportedOperationException()
        override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
    }

    companion object {
        const val BASE = "https://backend.example/cartadmin"
        const val PASSWORD = "correct horse battery"
        const val TIME = "2030-01-01T00:00:00Z"
        const val CONVERSATION = 5L
        /**
         * Largest page that support-messages returns.
         */
        const val PAGE = 50

        /** A fresh self-signed key for the app's hosts, made with the JDK's keytool, trusted alone. */
        private fun tls(): SSLContext {
            // Deleted at once so only the path is reserved for keytool to create; deleteOnExit
            // removes it when the JVM ends.
            val file = File.createTempFile("account-tls", ".p12").apply { delete(); deleteOnExit() }
            // An EC key valid for 2 days whose SAN names the three hosts the app connects to.
            val made = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "member",
                "-keyalg", "EC", "-dname", "CN=backend.example", "-validity", "2", "-storetype", "PKCS12",
                "-ext", "SAN=dns:backend.example,dns:media.example,dns:player-backend.example",
                "-keystore", file.path, "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            // A non-zero keytool exit stops the setup with IllegalStateException.
            check(made.waitFor() == 0)
            val pass = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
            // The trust store holds only this certificate, so a context built from it trusts this
            // server alone.
            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setCertificateEntry("member", keys.getCertificate("member"))
            }
            return SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers,
                    null,
                )
            }
        }
    }
}
