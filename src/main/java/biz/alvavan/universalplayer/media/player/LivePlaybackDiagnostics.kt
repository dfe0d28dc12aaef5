/*
 * Defines an optional diagnostics channel for live playback, plus helpers that reduce values to
 * coarse, bounded forms before they are emitted. create returns a sink-backed implementation when
 * enabled and the no-op NONE otherwise. safeHost keeps only the validated host of an http or https
 * URI. safeContentType keeps only a MIME type from a fixed list, and classifyError maps an
 * exception chain to a short category.
 */
package biz.alvavan.universalplayer.media.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

import biz.alvavan.universalplayer.media.live.PlaybackContext

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI

internal interface LivePlaybackDiagnostics {
    val enabled: Boolean
    fun emit(context: PlaybackContext?, event: String, fields: Map<String, Any?> = emptyMap())

    companion object {
        val NONE = object : LivePlaybackDiagnostics {
            override val enabled = false
            override fun emit(context: PlaybackContext?, event: String, fields: Map<String, Any?>) = Unit
        }

        fun create(enabled: Boolean, sink: (String) -> Unit): LivePlaybackDiagnostics =
            if (enabled) SafeLivePlaybackDiagnostics(sink) else NONE

        fun safeHost(uriString: String?): String? {
            try {
                // Overlong strings, control characters, other schemes, a missing host and any
                // parse exception all give null.
                if (uriString == null || uriString.length > 16384 || uriString.any(Char::isISOControl)) return null
                val uri = URI(uriString)
                if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
                return validatedHost(uri.host ?: return null)
            } catch (e: Exception) {
                return null
            }
        }

        internal fun validatedHost(value: String): String? {
            if (value.length !in 1..253) return null
            val normalized = value.lowercase()
            // A bracketed IPv6 literal must contain a colon and only hex digits, colons and dots.
            // For example, [::1] passes and [abc] fails.
            if (normalized.startsWith("[") && normalized.endsWith("]")) {
                return normalized.takeIf { Regex("\\[[0-9a-f:.]+]").matches(it) && ':' in it }
            }
            if (!Regex("[a-z0-9.-]+").matches(normalized)) return null
            // Trailing dots are trimmed before splitting. Each label must be 1 to 63 characters
            // long and start and end with a letter or digit, so a.-b fails on the label -b.
            val labels = normalized.trimEnd('.').split('.')
            return normalized.takeIf {
                labels.all { label -> label.length in 1..63 && label.first().isLetterOrDigit() && label.last().isLetterOrDigit() }
            }
        }

        // Parameters after ';' are dropped and the rest is trimmed and lowercased, so "Video/MP2T;
        // charset=x" becomes video/mp2t. Any type not in MIME_TYPES becomes null.
        fun safeContentType(value: String?): String? =
            value?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it in MIME_TYPES }

        private val MIME_TYPES = setOf(
            "application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl",
            "video/mp2t", "video/mpeg", "video/mp4", "audio/mp4",
            "application/mp4", "video/avc", "video/hevc", "video/av01",
            "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9", "video/mpeg2", "video/mp4v-es",
            "audio/mp4a-latm", "audio/mpeg", "audio/ac3", "audio/eac3",
            "audio/eac3-joc", "audio/ac4", "audio/vnd.dts", "audio/vnd.dts.hd",
            "audio/opus", "audio/vorbis", "audio/raw",
            "video/webm", "audio/webm", "video/x-matroska",
            "application/octet-stream", "text/html", "application/json", "text/plain",
        )

        fun classifyError(error: Throwable): String {
            var cursor: Throwable? = error
            var depth = 0
            var result = "unknown"
            // Walk a bounded part of the cause chain.
            while (depth < 8 && cursor != null) {
                val value = cursor
                // HTTP status errors, socket timeouts and decoder errors with codes 4000 to 4999
                // return at once. A plain IOException only records network_io and the walk
                // continues, so a deeper, more specific cause still wins.
                when {
                    value is HttpDataSource.InvalidResponseCodeException -> {
                        // For example, 403 gives http_authorization and 500 gives http_error.
                        return if (value.responseCode in setOf(401, 403, 407)) "http_authorization" else "http_error"
                    }
                    value is SocketTimeoutException -> return "network_timeout"
                    value is PlaybackException && value.errorCode in 4000..4999 -> return "decoder_error"
                    value is IOException -> result = "network_io"
                }
                // A cause that points to itself ends the walk. Longer cycles end at the limit of 8
                // levels.
                if (value.cause === value) break
                cursor = value.cause
                depth += 1
            }
            return result
        }
    }
}
