/*
 * Gates media playback in two steps. validateUri accepts only absolute http or https URIs that
 * have a host and carry no user info, no fragment, no port zero, and no control or whitespace
 * characters. classify then sorts a response into HLS or progressive playback from its MIME type
 * and the first bytes of its body. Every rejection is the same generic IOException from failure().
 */
package biz.alvavan.universalplayer.media.player

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

object PlaybackPolicy {
    const val CONNECT_TIMEOUT_MS: Int = 10_000
    const val READ_TIMEOUT_MS: Int = 20_000
    val initialHeaders: Map<String, String> = mapOf("Accept" to "*/*")

    enum class Kind { HLS, PROGRESSIVE }

    @Throws(IOException::class)
    fun validateUri(value: String) {
        try {
            val uri = URI(value)
            val scheme = uri.scheme
            val valid = scheme in setOf("http", "https") &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.port != 0 &&
                uri.port in -1..65535 &&
                value.none { char -> char.isISOControl() || char.isWhitespace() }
            if (!valid) throw failure()
        } catch (_: Exception) {
            throw failure()
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun classify(resolvedUri: String, contentType: String?, prefix: ByteArray): Kind {
        validateUri(resolvedUri)
        val mime = contentType.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT)
        // A leading byte-order mark and whitespace are stripped so that a playlist header or HTML
        // tag at the start of the body still matches.
        val text = String(prefix, Charsets.UTF_8).removePrefix("\uFEFF").trimStart()
        return when {
            // The #EXTM3U marker wins over any MIME type, so a playlist served as text/plain is
            // still HLS. HTML or JSON bodies are rejected before the MIME-type and .m3u8 path
            // checks can run.
            text.startsWith("#EXTM3U") -> Kind.HLS
            mime.contains("html") || mime.contains("json") ||
                text.startsWith("<html", true) || text.startsWith("<!doctype", true) ||
                text.startsWith("{") || text.startsWith("[") -> throw failure()
            mime in setOf(
                "application/vnd.apple.mpegurl",
                "application/x-mpegurl",
                "audio/mpegurl",
                "audio/x-mpegurl",
            ) || URI(resolvedUri).path.orEmpty().lowercase(Locale.ROOT).endsWith(".m3u8") -> Kind.HLS
            else -> Kind.PROGRESSIVE
        }
    }

    fun failure(): IOException = IOException("Media playback unavailable")
}
