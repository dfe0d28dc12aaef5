/*
 * Stand-in (host side) for every server the app talks to: the member backend, analytics, device
 * identity, update discovery, the Xtream provider, the Stalker portal and the artwork and stream
 * hosts. One HTTPS listener (port 443) and one HTTP listener (port 80) on 127.0.0.1 answer every
 * host name that stubs/hosts maps there, and route by the Host header. The TLS certificate (and the
 * release signing key) are made with the JDK's keytool at the first start into target/standin/,
 * together with the trust store that the JVM is given by -Djavax.net.ssl.trustStore.
 * Loaded through the system class loader (see StandIns), so one instance serves the whole JVM.
 */
package standin

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInHost {
    const val ADDRESS = "127.0.0.1"
    private const val PASSWORD = "standin"
    private var servers: List<HttpServer>? = null
    @Volatile
    private lateinit var routes: Map<String, (Call) -> Unit>
    private lateinit var catalogue: Catalogue
    private lateinit var release: UpdateRelease
    internal val directory = File(System.getProperty("standin.dir", "target/standin"))

    /** Starts the listeners once per JVM; later calls return at once. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (servers != null) return
        val keys = keyStore(hostNames())
        catalogue = Catalogue.load(File(System.getProperty("standin.catalogue", "stubs/catalogue.json")))
        release = UpdateRelease(keys, PASSWORD)
        build()
        // Only the TLS key serves connections; the release key signs the update APK.
        val serving = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("tls", keys.getKey("tls", PASSWORD.toCharArray()), PASSWORD.toCharArray(), keys.getCertificateChain("tls"))
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(serving, PASSWORD.toCharArray()) }.keyManagers, null, null)
            // Robolectric puts Conscrypt first among the providers, and the JDK's TLS can't set up its
            // curves from Conscrypt's: let it set them up now, before a sandbox installs Conscrypt.
            createSSLEngine()
        }
        val secure = HttpsServer.create(InetSocketAddress(ADDRESS, 443), 64).apply { httpsConfigurator = HttpsConfigurator(tls) }
        val plain = HttpServer.create(InetSocketAddress(ADDRESS, 80), 64)
        val pool = Executors.newFixedThreadPool(8) { Thread(it, "standin-http").apply { isDaemon = true } }
        listOf(secure, plain).forEach { server ->
            server.executor = pool
            server.createContext("/") { exchange ->
                val call = Call(exchange)
                try {
                    val route = routes[call.host]
                    if (route == null) call.text(421, "no stand-in for host ${call.host}") else route(call)
                } catch (refused: Refused) {
                    call.fail(refused.status, refused.code)
                } catch (error: Exception) {
                    if (!call.answered) runCatching { call.text(500, error.toString()) }
                } finally {
                    exchange.close()
                }
            }
            server.start()
        }
        servers = listOf(secure, plain)
    }

    /** Forgets all state (members, sessions, favorites, progress, runs, …) and seeds it again. */
    @JvmStatic
    @Synchronized
    fun reset() {
        check(servers != null) { "stand-ins not started" }
        build()
    }

    private fun build() {
        val backend = MemberBackend(catalogue)
        val telemetry = Telemetry(backend, release)
        val xtream = XtreamProvider(catalogue, backend)
        val stalker = StalkerPortal(catalogue, backend)
        routes = mapOf(
            "backend.example" to backend::handle,
            "members.example" to backend::handle,
            "media.example" to telemetry::analytics,
            "player-backend.example" to telemetry::deviceIdentity,
            // BuildConfig.MEMBER_BASE_URL names portal.example for the member API too.
            "portal.example" to { call: Call -> if (call.path.startsWith("/cartadmin/member/")) backend.handle(call) else release.handle(call) },
            Catalogue.XTREAM_HOST to xtream::handle,
            Catalogue.STALKER_HOST to stalker::handle,
            Catalogue.ART_HOST to catalogue::artwork,
        )
    }

    /** Every name that the hosts file maps to this machine; they all go into the certificate. */
    private fun hostNames(): List<String> {
        val file = System.getProperty("jdk.net.hosts.file")?.let(::File) ?: File("stubs/hosts")
        return file.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
            .flatMap { it.split(Regex("\\s+")).drop(1) }.filter { it != "localhost" }.distinct()
    }

    /** The server key store, made by keytool when missing, with the trust store beside it. */
    private fun keyStore(hosts: List<String>): KeyStore {
        directory.mkdirs()
        val store = File(directory, "server.p12")
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: File(directory, "truststore.p12").path)
        if (!store.exists() || !trust.exists()) {
            store.delete(); trust.delete()
            val certificate = File(directory, "tls.cer")
            keytool("-genkeypair", "-keystore", store.path, "-alias", "tls", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand-in servers", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" })
            keytool("-genkeypair", "-keystore", store.path, "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=Universal Player release (stand-in)")
            keytool("-exportcert", "-keystore", store.path, "-alias", "tls", "-file", certificate.path)
            trust.parentFile?.mkdirs()
            keytool("-importcert", "-noprompt", "-keystore", trust.path, "-alias", "stand-in", "-file", certificate.path)
        }
        return KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, PASSWORD.toCharArray()) } }
    }

    private fun keytool(vararg arguments: String) {
        val command = listOf(File(System.getProperty("java.home"), "bin/keytool").path) + arguments +
            listOf("-storetype", "PKCS12", "-storepass", PASSWORD)
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }
}
