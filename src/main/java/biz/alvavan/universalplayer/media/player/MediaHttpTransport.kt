/*
 * The HTTP data sources that playback reads through: HttpURLConnection with PlaybackPolicy's
 * timeouts and initial headers, a Range header for a partial request, and a status outside 2xx
 * refused with its code.
 */
package biz.alvavan.universalplayer.media.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Playback gets its HTTP sources through this factory; each call builds a new HttpMediaDataSource,
 * so no connection or read state is shared between sources.
 */
internal object MediaHttpTransport {
    fun factory(): DataSource.Factory = DataSource.Factory { HttpMediaDataSource() }

    private class HttpMediaDataSource : HttpDataSource {
        private var connection: HttpURLConnection? = null
        private var input: InputStream? = null
        /**
         * LENGTH_UNSET means read until the stream ends. Any other value counts down the bytes
         * still allowed, which only happens after a 200 answer to a request with a set length.
         */
        private var bytesRemaining = C.LENGTH_UNSET.toLong()

        /**
         * Transfer listeners are dropped, so this source reports no transfer events.
         */
        override fun addTransferListener(transferListener: TransferListener) = Unit

        override fun open(dataSpec: DataSpec): Long {
            val opened = URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection
            connection = opened
            opened.connectTimeout = PlaybackPolicy.CONNECT_TIMEOUT_MS
            opened.readTimeout = PlaybackPolicy.READ_TIMEOUT_MS
            PlaybackPolicy.initialHeaders.forEach(opened::setRequestProperty)
            // A Range header is sent only when the request starts past zero or has a length.
            // Position 100 with length 50 gives "bytes=100-149"; position 100 with no length gives
            // "bytes=100-".
            if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else "${dataSpec.position + dataSpec.length - 1}"
                opened.setRequestProperty("Range", "bytes=${dataSpec.position}-$end")
            }
            val status = opened.responseCode
            if (status !in 200..299) {
                // Closing first clears the input and the connection before the invalid status is
                // thrown.
                close()
                throw HttpDataSource.InvalidResponseCodeException(status)
            }
            val stream = opened.inputStream
            input = stream
            // A server that ignores the range answers 200 from the start; skip to the position.
            if (status == 200 && dataSpec.position > 0) stream.skipNBytes(dataSpec.position)
            // A 200 answer carries the whole rest of the resource, so a requested length has to be
            // enforced here. A 206 answer is already bounded by the server, so it reads to its
            // end.
            bytesRemaining = if (status == 200) dataSpec.length else C.LENGTH_UNSET.toLong()
            val length = opened.contentLengthLong
            // Example: a 200 answer with Content-Length 1000 at position 100 returns min(50, 900)
            // = 50 for length 50, or 900 with no length. A 206 answer returns its own
            // Content-Length. An unknown length gives LENGTH_UNSET unless a 200 request set one.
            return when {
                status == 200 && dataSpec.length != C.LENGTH_UNSET.toLong() ->
                    if (length < 0) dataSpec.length else minOf(dataSpec.length, length - dataSpec.position)
                length < 0 -> C.LENGTH_UNSET.toLong()
                status == 200 -> length - dataSpec.position
                else -> length
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            // Reading before open or after close fails.
            val stream = input ?: throw PlaybackPolicy.failure()
            if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
            // The read is clamped so that a bounded 200 answer never goes past the requested
            // range.
            val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), bytesRemaining).toInt()
            val count = stream.read(buffer, offset, toRead)
            if (count < 0) return C.RESULT_END_OF_INPUT
            if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= count
            return count
        }

        override fun getUri(): Uri? = connection?.url?.let { Uri.parse(it.toString()) }

        override fun getResponseHeaders(): Map<String, List<String>> =
            connection?.headerFields?.filterKeys { it != null }.orEmpty()

        /**
         * The finally block clears and disconnects even when closing the stream throws. A second
         * close finds both fields null and does nothing.
         */
        override fun close() {
            try {
                input?.close()
            } finally {
                input = null
                connection?.disconnect()
                connection = null
            }
        }

        /**
         * The string holds no URL or headers.
         */
        override fun toString(): String = "MediaHttpDataSource([redacted])"
    }
}
