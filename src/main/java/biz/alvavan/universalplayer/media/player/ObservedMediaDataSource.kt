/*
 * Wraps one upstream data source of a playback session. Before each open it checks that the
 * catch-up owner is still current; it numbers the connection through the session and reports the
 * open, the end of the stream, the close and any error, both to the session and as source_*
 * diagnostics. An end of stream before the announced length counts as incomplete.
 */
package biz.alvavan.universalplayer.media.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import biz.alvavan.universalplayer.api.CatchupPlaybackOwner
import biz.alvavan.universalplayer.media.live.PlaybackContext

@OptIn(UnstableApi::class)
internal class ObservedMediaDataSource(
    private val upstream: DataSource,
    private val context: PlaybackContext?,
    private val diagnostics: LivePlaybackDiagnostics,
    private val session: PlaybackTransportSession,
    private val owner: CatchupPlaybackOwner?,
) : DataSource {
    /**
     * The number comes from the session on each open. Zero means there is nothing left to report
     * on close.
     */
    private var connection = 0L
    private var spec: DataSpec? = null
    /**
     * Holds the length that upstream.open returned. A negative value (LENGTH_UNSET) means the
     * length is unknown and an early end can't be detected.
     */
    private var length = C.LENGTH_UNSET.toLong()
    private var bytes = 0L
    /**
     * Makes sure the end of the stream is reported only once per open, even if read keeps
     * returning RESULT_END_OF_INPUT.
     */
    private var ended = false

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // The owner is checked before a connection number is taken or the upstream is touched.
        owner?.checkCurrent()
        // The number is set before upstream.open. A failed open is therefore reported under this
        // number, and a close that follows still reports it to the session.
        connection = session.connection()
        spec = dataSpec
        bytes = 0L
        ended = false
        length = try {
            upstream.open(dataSpec)
        } catch (e: Exception) {
            error(e)
            throw e
        }
        session.opened(connection)
        emit("source_open", "opened")
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = try {
            upstream.read(buffer, offset, length)
        } catch (e: Exception) {
            error(e)
            throw e
        }
        if (count == C.RESULT_END_OF_INPUT) {
            if (!ended) {
                ended = true
                // With announced length 1000: 600 bytes read gives premature_source_eof, 1000
                // gives content_length_exhausted. With an unknown length the result is plain
                // source_eof.
                val incomplete = this.length >= 0 && bytes < this.length
                session.eof(connection, incomplete)
                emit(
                    "source_eof",
                    when {
                        incomplete -> "premature_source_eof"
                        this.length >= 0 -> "content_length_exhausted"
                        else -> "source_eof"
                    },
                )
            }
        } else {
            // Only real byte counts are added; the end marker is never counted.
            bytes += count
        }
        return count
    }

    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        // This stays false if upstream.close throws. The session then gets succeeded = false, and
        // the exception still propagates.
        var succeeded = false
        try {
            upstream.close()
            succeeded = true
        } finally {
            // A second close reports nothing.
            if (connection > 0) {
                session.closed(connection, bytes, succeeded)
                emit("source_close", "closed")
                connection = 0L
            }
        }
    }

    private fun error(e: Exception) {
        // The same classification is used as the event's classification and as
        // playback_error_class. http_status is null unless the error carries a response code.
        val kind = LivePlaybackDiagnostics.classifyError(e)
        emit(
            "source_error",
            kind,
            mapOf(
                "http_status" to (e as? HttpDataSource.InvalidResponseCodeException)?.responseCode,
                "playback_error_class" to kind,
            ),
        )
    }

    private fun emit(event: String, classification: String, extra: Map<String, Any?> = emptyMap()) {
        // When diagnostics are off, no correlation map or fields are built.
        if (!diagnostics.enabled) return
        diagnostics.emit(
            context,
            event,
            session.correlation(connection) + mapOf(
                "classification" to classification,
                "bytes_received" to bytes,
                "content_length" to length.takeIf { it >= 0 },
                "request_position" to spec?.position,
                "request_length" to spec?.length?.takeIf { it >= 0 },
                "bytes_remaining" to length.takeIf { it >= 0 }?.let { it - bytes },
            ) + extra,
        )
    }

    override fun toString(): String = "ObservedMediaDataSource([redacted])"
}
