/*
 * Performs one HTTP GET for a JSON catalogue and gives the caller a reader over the decompressed
 * body, turning every failure into LiveFailure or CancellationException. Header waits run through
 * measured with body = false, and TimedInputStream charges each raw byte read to the body counter.
 * Both counters feed requestNanos and share one 120-second cap. The body is then wrapped in a gzip
 * or deflate decoder, XtreamCatalogueBody and a strict UTF-8 reader, and MeasuredReader sends
 * character reads through measurement.decode. The connection is registered with the cancellation
 * and, once opened, is disconnected on every exit.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.providerHttpUri
import java.io.FilterInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Within this class the measurement counters are only ever added to.
 */
class XtreamCatalogueTransport(
    internal val measurement: NativeCatalogueMeasurement = NativeCatalogueMeasurement(),
    private val connectionFactory: (URI) -> HttpURLConnection = { uri ->
        uri.toURL().openConnection() as HttpURLConnection
    },
) {
    val requestNanos: Long
        get() = measurement.headerNanos + measurement.bodyNanos

    // The reader given to consume is usable only during the call; its result is returned from
    // inside the use blocks, which close reader, body and stream before the finally disconnects.
    fun <T> read(
        url: String,
        cancellation: LiveCancellation,
        consume: (Reader) -> T,
    ): T {
        try {
            cancellation.throwIfCancelled()
            val uri = providerHttpUri(url)
            var registration: (() -> Unit)? = null
            var opened: HttpURLConnection? = null
            try {
                val connection = connectionFactory(uri)
                opened = connection
                // Registering straight after creation means a cancel during connect or the header
                // wait disconnects the socket. The I/O error that follows is turned back into
                // cancellation below.
                registration = cancellation.register(connection::disconnect)
                // Redirects are not followed, so a 3xx status falls through to PROVIDER.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.useCaches = false
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                // Reading responseCode performs the connect and the header wait, so this time
                // counts as header time.
                val code = measured(cancellation, body = false) { connection.responseCode }
                // Header size is checked before the status is mapped, so an oversized 401 reports
                // LIMIT, not AUTHORIZATION.
                measured(cancellation, body = false) { checkHeaders(connection) }
                if (code == 401 || code == 403) {
                    throw LiveFailure(LiveError.AUTHORIZATION)
                }
                if (code != 200) {
                    throw LiveFailure(LiveError.PROVIDER)
                }
                val timed = TimedInputStream(
                    measured(cancellation, body = false) { connection.inputStream },
                    this,
                    cancellation,
                )
                // The timed stream sits below the decompressor, so the budget counts network bytes
                // rather than inflated output.
                timed.use { responseStream ->
                    val decoder = measurement
                        .decode { decodeBody(connection, responseStream) }
                    XtreamCatalogueBody(
                        input = decoder,
                        cancellation = cancellation,
                        measurement = measurement,
                    ).use { body ->
                        val utf8Decoder = Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                        InputStreamReader(body, utf8Decoder).use { streamReader ->
                            return consume(MeasuredReader(streamReader, this))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // These are rethrown unchanged so the generic handler below does not wrap them.
                throw e
            } catch (e: LiveFailure) {
                throw e
            } catch (e: Exception) {
                // A cancelled request reports the cancellation rather than the I/O error it caused.
                cancellation.throwIfCancelled()
                throw LiveFailure()
            } finally {
                registration?.invoke()
                opened?.disconnect()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: LiveFailure) {
            throw e
        } catch (e: Exception) {
            // This catches failures outside the inner handlers, such as URI conversion or cleanup
            // in finally.
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    // Rejects responses whose header names and values together exceed 64 KiB.
    private fun checkHeaders(connection: HttpURLConnection) {
        // The total counts characters, not bytes, and skips the null-named status line. It throws
        // as soon as it passes 65536: for example, 65530 plus a 10-character name gives 65540.
        var size = 0
        connection.headerFields.forEach { (name, values) ->
            if (name == null || values == null) return@forEach
            size += name.length
            values.forEach { value -> size += value.length }
            if (size > 65536) {
                throw LiveFailure(LiveError.LIMIT)
            }
        }
    }

    private fun decodeBody(
        connection: HttpURLConnection,
        stream: FilterInputStream,
    ): FilterInputStream {
        // The check ignores case, so "GZIP" is accepted; a missing header leaves the stream
        // unchanged.
        val encoding = connection.contentEncoding?.lowercase(Locale.ROOT)
            ?: return stream
        return when (encoding) {
            "", "identity" -> stream
            "gzip" -> GZIPInputStream(stream)
            "deflate" -> InflaterInputStream(stream)
            else -> throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    // Runs the action against the shared network time budget, charging its duration to headers or body.
    internal fun <T> measured(
        cancellation: LiveCancellation,
        body: Boolean = false,
        action: () -> T,
    ): T {
        cancellation.throwIfCancelled()
        // The pre-check uses >= and the post-check uses >. An action that ends at exactly 120000
        // ms still returns, but no further action starts.
        if (requestNanos / 1_000_000L >= MAX_NETWORK_MILLIS) {
            throw LiveFailure(LiveError.LIMIT)
        }
        val started = System.nanoTime()
        val result = try {
            action()
        } finally {
            // Time is charged even when the action throws; a negative difference is clamped to
            // zero.
            val elapsed = (System.nanoTime() - started).coerceAtLeast(0L)
            if (body) {
                measurement.bodyNanos += elapsed
            } else {
                measurement.headerNanos += elapsed
            }
        }
        cancellation.throwIfCancelled()
        if (requestNanos / 1_000_000L > MAX_NETWORK_MILLIS) {
            throw LiveFailure(LiveError.LIMIT)
        }
        return result
    }

    companion object {
        /**
         * Time spent between measured calls, such as the caller parsing, is not counted.
         */
        const val MAX_NETWORK_MILLIS = 120_000
    }
}
