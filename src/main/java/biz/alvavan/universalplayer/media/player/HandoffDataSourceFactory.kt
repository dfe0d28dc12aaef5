/*
 * Creates data sources that give the already opened InitialMediaDataSource to the first open of
 * the original URI at position 0. Every other open gets a fresh source from mediaFactory. Each
 * created source picks its delegate in open and passes reads, URI, headers and close through to
 * it. The factory-wide claimed flag hands the initial source out at most once.
 */
package biz.alvavan.universalplayer.media.player

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

@OptIn(UnstableApi::class)
internal class HandoffDataSourceFactory(
    private val uri: Uri,
    private val initial: InitialMediaDataSource,
    private val mediaFactory: DataSource.Factory,
) : DataSource.Factory {
    /**
     * Becomes true once the initial source has been handed out. It is read and written only inside
     * the synchronized claim.
     */
    private var claimed = false

    // The first open of the original URI at position 0 reuses the already prepared source.
    @Synchronized
    private fun claim(spec: DataSpec): DataSource {
        return if (!claimed && spec.uri == uri && spec.position == 0L) {
            claimed = true; initial
        } else mediaFactory.createDataSource()
    }

    override fun createDataSource(): DataSource = object : DataSource {
        private var delegate: DataSource? = null
        // Listeners added before open are kept and attached to each delegate that open selects,
        // including delegates chosen on a later reopen.
        private val listeners = mutableListOf<TransferListener>()
        override fun addTransferListener(transferListener: TransferListener) { listeners += transferListener }
        override fun open(dataSpec: DataSpec): Long {
            val next = claim(dataSpec)
            delegate = next; listeners.forEach(next::addTransferListener)
            return next.open(dataSpec)
        }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            delegate?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT
        override fun getUri(): Uri? = delegate?.uri
        override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()
        override fun close() { delegate?.close(); delegate = null }
        override fun toString(): String = "MediaDataSource([redacted])"
    }
}
