/*
 * Stand-in (host side): one request of the stand-in servers, with the helpers every stand-in
 * uses to read it and to answer.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host: String = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val path: String = exchange.requestURI.rawPath.orEmpty()
    val query: Map<String, String> = form(exchange.requestURI.rawQuery)
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
    val json: Map<String, Any?>? by lazy { Json.obj(body) }
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    var answered = false
        private set

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** Cookie values by name, URL-decoded. */
    fun cookies(): Map<String, String> = form(header("Cookie")?.replace(Regex(";\\s*"), "&"))

    fun reply(status: Int, bytes: ByteArray, type: String, extra: Map<String, String> = emptyMap()) {
        answered = true
        exchange.responseHeaders.add("Content-Type", type)
        extra.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val length = if (method == "HEAD") -1L else if (bytes.isEmpty()) -1L else bytes.size.toLong()
        exchange.sendResponseHeaders(status, length)
        if (method != "HEAD") exchange.responseBody.use { it.write(bytes) } else exchange.responseBody.close()
    }

    fun json(status: Int, value: Any?) =
        reply(status, Json.write(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    fun text(status: Int, value: String) = reply(status, value.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")

    /** The member backend's envelopes. */
    fun ok(data: Any?) = json(200, linkedMapOf("success" to true, "data" to data))
    fun fail(status: Int, code: String) = json(status, linkedMapOf("success" to false, "error" to code))

    companion object {
        fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val name = pair.substringBefore('=')
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                decode(name) to decode(value)
            }

        private fun decode(value: String) = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }
}

/** Thrown by a handler to answer with the member backend's error envelope. */
internal class Refused(val status: Int, val code: String) : RuntimeException(code)

internal object Ids {
    private val random = SecureRandom()

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).hex()
    fun uuid(): String = java.util.UUID.randomUUID().toString()
    fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hex()
    fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

internal object Times {
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    /** `YYYY-MM-DDTHH:MM:SSZ`, the member backend's timestamp form. */
    fun iso(at: Instant): String = at.truncatedTo(ChronoUnit.SECONDS).toString()
    /** `YYYY-MM-DD HH:MM:SS` in UTC. */
    fun plain(at: Instant): String = dateTime.format(at)
}
