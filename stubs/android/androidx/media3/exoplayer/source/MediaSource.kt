/*
 * Stand-in for androidx.media3.exoplayer.source.MediaSource, BaseMediaSource and
 * ProgressiveMediaSource (Media3, which no registry here serves). A media source only knows its
 * item and where its bytes come from: load() opens the item's URI through the data-source factory,
 * reads its first bytes (at most 64 KiB), closes it again and returns the track groups that those
 * bytes declare, trying again as the load-error policy says.
 */
package androidx.media3.exoplayer.source

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.ByteArrayOutputStream
import java.io.IOException

interface MediaSource {
    val mediaItem: MediaItem
}

abstract class BaseMediaSource internal constructor(
    override val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
) : MediaSource {
    internal fun load(): List<TrackGroup> {
        val uri = mediaItem.uri ?: throw IOException("No URI")
        var errors = 0
        while (true) {
            val source = dataSourceFactory.createDataSource()
            try {
                source.open(DataSpec(uri))
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (bytes.size() < 65_536) {
                    val read = source.read(buffer, 0, buffer.size)
                    if (read == C.RESULT_END_OF_INPUT) break
                    bytes.write(buffer, 0, read)
                }
                return tracks(bytes.toByteArray())
            } catch (exception: IOException) {
                val delay = loadErrorHandlingPolicy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(exception, ++errors))
                if (delay == C.TIME_UNSET) throw exception
                Thread.sleep(delay)
            } finally {
                runCatching { source.close() }
            }
        }
    }

    internal abstract fun tracks(start: ByteArray): List<TrackGroup>
}

class ProgressiveMediaSource private constructor(
    mediaItem: MediaItem,
    dataSourceFactory: DataSource.Factory,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
) : BaseMediaSource(mediaItem, dataSourceFactory, loadErrorHandlingPolicy) {
    // Container demuxing is not stood in for, so a progressive source declares no tracks.
    override fun tracks(start: ByteArray): List<TrackGroup> = emptyList()

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(3)
        fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): Factory = apply { this.policy = policy }
        fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory, policy)
    }
}
