/*
 * Downloads one artwork image into memory. It returns the bytes, or null when the status is not
 * 200, the content type is not an accepted image type, or the body is empty. The request is
 * bounded by connect and read timeouts, a 20 second overall read deadline and the
 * MAX_ARTWORK_BYTES cap. It is tied to the given cancellation through a callback that disconnects
 * the connection. Limit breaches and cancellation propagate as they are, and any other exception
 * becomes an INVALID_RESPONSE failure.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.providerHttpUri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

class UrlConnectionLibraryArtworkHttp : LibraryArtworkHttp {
    override fun fetch(url: String, cancellation: LiveCancellation): ByteArray? {
        try {
            val uri = providerHttpUri(url)
            cancellation.throwIfCancelled()
            val connection = uri.toURL().openConnection() as HttpURLConnection
            val unregister = cancellation.register { connection.disconnect() }
            try {
                connection.apply {
                    // Redirects are not followed, so a 3xx status fails the HTTP_OK test and
                    // yields null.
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/gif")
                }
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) return null
                val type = connection.contentType.orEmpty().substringBefore(';').lowercase()
                if (type !in setOf("image/png", "image/jpeg", "image/jpg", "image/webp", "image/gif")) return null
                // An unknown length reads as -1 and passes this check, but the cap inside the read
                // loop still applies.
                if (connection.contentLengthLong > MAX_ARTWORK_BYTES) throw LiveFailure(LiveError.LIMIT)
                val output = ByteArrayOutputStream()
                val started = System.nanoTime()
                connection.inputStream.use { stream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        cancellation.throwIfCancelled()
                        // This is elapsed time since the first read, in milliseconds. Past 20000
                        // the download is abandoned even if each single read stays within
                        // readTimeout.
                        if (((System.nanoTime() - started) / 1_000_000L) > 20_000L) throw LiveFailure(LiveError.LIMIT)
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Example: with 2,090,000 bytes held, a read of 8192 would reach
                        // 2,098,192, above the 2,097,152 cap, so it throws before writing.
                        if (output.size() + read > MAX_ARTWORK_BYTES) throw LiveFailure(LiveError.LIMIT)
                        output.write(buffer, 0, read)
                    }
                }
                cancellation.throwIfCancelled()
                return output.toByteArray().takeIf { it.isNotEmpty() }
            } finally {
                // The cancellation callback is removed before disconnecting, on every exit path,
                // including the early null returns.
                unregister()
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: LiveFailure) {
            throw error
        } catch (error: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    companion object { const val MAX_ARTWORK_BYTES = 2 * 1024 * 1024 }
}
