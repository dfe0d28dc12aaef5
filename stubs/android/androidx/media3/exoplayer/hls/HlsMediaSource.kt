/*
 * Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource, HlsManifest and HlsMediaPlaylist
 * (Media3, which no registry here serves). An HLS source's tracks are the audio, subtitle and
 * closed-caption renditions that its multivariant playlist declares in #EXT-X-MEDIA tags; no
 * segment is fetched.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Turns the #EXT-X-MEDIA tags in the first bytes that load() read into at most one audio and one
 * text track group; unlike Media3, it fetches no media playlist and declares no video group for
 * the variants.
 */
class HlsMediaSource private constructor(
    mediaItem: MediaItem,
    dataSourceFactory: DataSource.Factory,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
) : BaseMediaSource(mediaItem, dataSourceFactory, loadErrorHandlingPolicy) {
    override fun tracks(start: ByteArray): List<TrackGroup> {
        val renditions = String(start, Charsets.UTF_8).lineSequence()
            .filter { it.startsWith("#EXT-X-MEDIA:") }
            .map { line -> ATTRIBUTE.findAll(line).associate { it.groupValues[1] to it.groupValues[2].trim('"') } }
            .toList()
        return listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT).mapNotNull { type ->
            renditions.filter { typeOf(it["TYPE"]) == type }.map(::format).takeIf { it.isNotEmpty() }?.let { TrackGroup(type, it) }
        }
    }

    private fun typeOf(value: String?): Int? = when (value) {
        "AUDIO" -> C.TRACK_TYPE_AUDIO
        "SUBTITLES", "CLOSED-CAPTIONS" -> C.TRACK_TYPE_TEXT
        else -> null
    }

    private fun format(attributes: Map<String, String>): Format {
        val characteristics = attributes["CHARACTERISTICS"].orEmpty()
        // Unlike Media3's playlist parser, AUTOSELECT=YES sets no selection flag, and
        // transcribes-spoken-dialog gives ROLE_FLAG_CAPTION rather than
        // ROLE_FLAG_TRANSCRIBES_DIALOG.
        return Format(
            language = attributes["LANGUAGE"],
            label = attributes["NAME"],
            sampleMimeType = when (attributes["TYPE"]) {
                "SUBTITLES" -> MimeTypes.TEXT_VTT
                "CLOSED-CAPTIONS" ->
                    if (attributes["INSTREAM-ID"].orEmpty().startsWith("CC")) MimeTypes.APPLICATION_CEA608 else MimeTypes.APPLICATION_CEA708
                else -> null
            },
            selectionFlags = (if (attributes["DEFAULT"] == "YES") C.SELECTION_FLAG_DEFAULT else 0) or
                (if (attributes["FORCED"] == "YES") C.SELECTION_FLAG_FORCED else 0),
            roleFlags = (if ("public.accessibility.describes-video" in characteristics) C.ROLE_FLAG_DESCRIBES_VIDEO else 0) or
                (if ("public.accessibility.transcribes-spoken-dialog" in characteristics) C.ROLE_FLAG_CAPTION else 0),
            channelCount = attributes["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: Format.NO_VALUE,
        )
    }

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(3)
        fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): Factory = apply { this.policy = policy }
        fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory, policy)
    }

    private companion object {
        val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
    }
}

class HlsManifest(val mediaPlaylist: HlsMediaPlaylist)

class HlsMediaPlaylist(val hasEndTag: Boolean, val playlistType: Int)
