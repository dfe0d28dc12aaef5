/*
 * Performs the POST over HttpsURLConnection with fixed timeouts, no redirects or caching, and a
 * bounded read of the reply. Every failure is turned into AnalyticsTransportFailure, whether it
 * comes from the precondition checks, connecting, writing, reading or strict UTF-8 decoding. Once
 * a connection is opened, it is always disconnected in the finally block. The connect and
 * monotonicMs lambdas can be replaced to supply connections and a clock.
 */
package biz.alvavan.universalplayer.analytics

import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.net.ssl.HttpsURLConnection

class AnalyticsHttpsTransport(
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) : AnalyticsHttpTransport {
    companion object {
        /**
         * Limit in bytes for both the declared content length and the bytes actually read, which
         * is 16 * 1024 = 16384.
         */
        const val MAX_RESPONSE_BYTES = 16 * 1024
    }

    @Throws(AnalyticsTransportFailure::class)
    override fun execute(request: AnalyticsHttpRequest): AnalyticsHttpResponse {
        val deadline = try {
            check(request.url.protocol == "https" && request.body.size <= AnalyticsWire.MAX_REQUEST_BYTES)
            // This 10 s deadline is checked only before each read in the body loop, on top of the
            // connect and read timeouts.
            monotonicMs() + 10_000L
        } catch (_: Exception) {
            throw AnalyticsTransportFailure()
        }
        val connection = try {
            connect(request.url)
        } catch (_: Exception) {
            throw AnalyticsTransportFailure()
        }
        return try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 2_500
            connection.readTimeout = 4_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", "Bearer ${request.bearer}")
            connection.doOutput = true
            // Fixed-length streaming sends a Content-Length equal to the body size instead of
            // buffering the whole request.
            connection.setFixedLengthStreamingMode(request.body.size)
            connection.outputStream.use { it.write(request.body) }

            val status = connection.responseCode
            val retryAfter = connection.getHeaderField("Retry-After")?.takeIf { it.length <= 128 }
            // Redirect statuses return at once with an empty body, because redirects are not
            // followed.
            if (status in 300..399) return AnalyticsHttpResponse(status, "", retryAfter)
            // A contentLengthLong of -1, meaning unknown, passes this check, and the read loop
            // below still enforces the limit.
            check(connection.contentLengthLong <= MAX_RESPONSE_BYTES)
            val bytes = ByteArrayOutputStream()
            // Read until EOF, bounded by both the overall deadline and the response size limit.
            (if (status >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                val buffer = ByteArray(2 * 1024)
                while (true) {
                    check(monotonicMs() <= deadline)
                    val read = input.read(buffer)
                    if (read == -1) break
                    check(bytes.size() + read <= MAX_RESPONSE_BYTES)
                    bytes.write(buffer, 0, read)
                }
            }
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
            AnalyticsHttpResponse(status, text, retryAfter)
        } catch (_: Exception) {
            throw AnalyticsTransportFailure()
        } finally {
            connection.disconnect()
        }
    }
}
