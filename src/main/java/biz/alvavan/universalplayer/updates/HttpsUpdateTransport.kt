/*
 * Opens an update URL with a GET over HttpsURLConnection: https only, no redirects or caching,
 * connect and read timeouts bounded by the time left before the deadline (System.nanoTime), and
 * the connection attached to the cancellation so that cancel disconnects it. A status other than
 * 2xx comes back with an empty body. Closing the response detaches and disconnects the
 * connection, as does any failure while opening it.
 */
package biz.alvavan.universalplayer.updates

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class HttpsUpdateTransport(
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) : UpdateHttpTransport {
    override fun open(url: String, cancellation: UpdateCancellation, deadlineNanos: Long): UpdateHttpResponse {
        val target = try {
            validateHttpsUrl(url).toURL()
        } catch (e: Exception) {
            throw IOException(e)
        }
        val connection = connect(target)
        try {
            cancellation.attach(connection)
            val leftMs = (deadlineNanos - System.nanoTime()) / 1_000_000L
            if (leftMs <= 0) throw SocketTimeoutException()
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = leftMs.coerceAtMost(15_000L).toInt()
            connection.readTimeout = leftMs.coerceAtMost(30_000L).toInt()
            connection.requestMethod = "GET"
            val status = connection.responseCode
            val body = if (status in 200..299) connection.inputStream else ByteArrayInputStream(ByteArray(0))
            return UpdateHttpResponse(status, connection.contentLengthLong, body) {
                cancellation.detach(connection)
                connection.disconnect()
            }
        } catch (e: Exception) {
            cancellation.detach(connection)
            connection.disconnect()
            throw e
        }
    }
}
