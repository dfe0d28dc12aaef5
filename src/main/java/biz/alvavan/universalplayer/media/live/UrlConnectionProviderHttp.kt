/*
 * The default ProviderHttp: one GET over HttpURLConnection with the caller's headers, no redirects
 * and 10 s / 20 s connect and read timeouts. Every status comes back as a ProviderResponse with its
 * body (at most 8 MiB, else LIMIT) so callers map 401/403 and other codes themselves. Cancelling
 * disconnects the socket; I/O errors become LiveFailure(PROVIDER), or the cancellation they caused.
 */
package biz.alvavan.universalplayer.media.live

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

class UrlConnectionProviderHttp : ProviderHttp {
    override fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse {
        cancellation.throwIfCancelled()
        val uri = providerHttpUri(url)
        var registration: (() -> Unit)? = null
        var connection: HttpURLConnection? = null
        try {
            connection = uri.toURL().openConnection() as HttpURLConnection
            registration = cancellation.register(connection::disconnect)
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.requestMethod = "GET"
            headers.forEach(connection::setRequestProperty)
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(16_384)
                while (true) {
                    cancellation.throwIfCancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (body.size() + read > MAX_BODY_BYTES) throw LiveFailure(LiveError.LIMIT)
                    body.write(buffer, 0, read)
                }
            }
            cancellation.throwIfCancelled()
            return ProviderResponse(
                status,
                body.toString(Charsets.UTF_8.name()),
                connection.headerFields.filterKeys { it != null },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: LiveFailure) {
            throw error
        } catch (error: Exception) {
            // A cancelled request reports the cancellation rather than the I/O error it caused.
            cancellation.throwIfCancelled()
            throw LiveFailure(LiveError.PROVIDER)
        } finally {
            registration?.invoke()
            connection?.disconnect()
        }
    }

    private companion object {
        const val MAX_BODY_BYTES = 8 * 1024 * 1024
    }
}
