/*
 * Opens an upstream source once, sniffs a short prefix to classify the stream, and then serves
 * that same connection to the player as if it were freshly opened. prepare must run first: it
 * opens upstream, buffers the initial bytes, sets kind through PlaybackPolicy.classify and checks
 * for an MPEG-TS container. open then accepts a single request for the same URI at position 0, and
 * read replays the buffered prefix before reading further from upstream. Any failure closes the
 * source and throws PlaybackPolicy.failure().
 */
package biz.alvavan.universalplayer.media.player

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import biz.alvavan.universalplayer.media.player.PlaybackPolicy.Kind

import java.util.concurrent.atomic.AtomicBoolean

@OptIn(UnstableApi::class)
internal class InitialMediaDataSource(
    private val upstream: DataSource,
    private val spec: DataSpec,
) : DataSource {
    private var prefix = ByteArray(0)
    private var prefixPosition = 0
    private var offered = false
    private var length = C.LENGTH_UNSET.toLong()
    /**
     * Atomic, so a close from another thread is seen by prepare and read.
     */
    private val closed = AtomicBoolean(false)
    var kind: Kind? = null
        private set
    var observedContainer = "unknown"
        private set

    fun prepare() {
        try {
            if (closed.get()) throw PlaybackPolicy.failure()
            length = upstream.open(spec)
            // close may run while the blocking open is in progress. Checking again here closes the
            // just-opened upstream instead of leaving it open.
            if (closed.get()) {
                try {
                    upstream.close()
                } catch (e: Exception) {
                }
                throw PlaybackPolicy.failure()
            }
            // Sniff a short prefix of the stream, bounded in reads.
            val buffer = ByteArray(1024)
            var filled = 0; var reads = 0
            // Reading stops once at least 16 bytes are buffered or after 16 read calls. Zero-byte
            // reads count toward that limit. A single read may fill up to 1024 bytes, so the
            // prefix can be larger than 16.
            while (filled < 16 && reads++ < 16) {
                val n = upstream.read(buffer, filled, buffer.size - filled)
                if (n == C.RESULT_END_OF_INPUT) break
                if (n != 0) filled += n
            }
            if (filled == 0 || closed.get()) throw PlaybackPolicy.failure()
            prefix = buffer.copyOf(filled)
            val contentType = upstream.responseHeaders.entries
                .firstOrNull { it.key.equals("Content-Type", true) }
                ?.value?.firstOrNull()
            kind = PlaybackPolicy.classify(upstream.uri?.toString() ?: spec.uri.toString(), contentType, prefix)
            observedContainer = if (kind == Kind.HLS) "" else run {
                // MPEG-TS: three consecutive 188-byte packets starting with sync byte 0x47 and carrying payload or adaptation bits.
                val packets = 188
                // Checks the bytes at offsets 0, 188 and 376, so at least 564 bytes are needed. A
                // prefix of only 16 to 563 bytes reports unknown even for a real transport stream.
                val detected = prefix.size >= packets * 3 &&
                    (0 until 3).all { index ->
                        prefix[index * packets] == 0x47.toByte() &&
                            prefix[index * packets + 3].toInt() and 0x30 != 0
                    }
                if (detected) "mpeg_ts" else "unknown"
            }
        } catch (e: Exception) {
            close(); throw PlaybackPolicy.failure()
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // open succeeds only once, only after a successful prepare (kind set), and only for the
        // same URI at position 0. It returns the length reported by the upstream open in prepare.
        if (closed.get() || offered || kind == null || dataSpec.uri != spec.uri || dataSpec.position != 0L) {
            throw PlaybackPolicy.failure()
        }
        offered = true
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (closed.get()) throw PlaybackPolicy.failure()
        if (length == 0) return 0
        // Buffered prefix bytes are served first. For example, with a 600-byte prefix and 512-byte
        // requests, reads return 512, then 88, and only then go to upstream.
        if (prefixPosition < prefix.size) {
            val count = minOf(length, prefix.size - prefixPosition)
            prefix.copyInto(buffer, offset, prefixPosition, prefixPosition + count)
            prefixPosition += count
            return count
        }
        return try {
            upstream.read(buffer, offset, length)
        } catch (e: Exception) {
            throw PlaybackPolicy.failure()
        }
    }

    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders
    override fun close() {
        // compareAndSet makes close idempotent, so upstream is closed at most once even under
        // concurrent calls.
        if (closed.compareAndSet(false, true)) {
            prefix = ByteArray(0)
            try {
                upstream.close()
            } catch (e: Exception) {
            }
        }
    }
    override fun toString(): String = "InitialMediaDataSource([redacted])"
}
