/*
 * One provider request: URL plus headers, executed under a LiveCancellation.
 */
package biz.alvavan.universalplayer.media.live

import java.net.URI
import java.util.Locale

interface ProviderHttp {
    fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse
}

/*
 * Validates a provider string as an absolute http or https URI with a host, turning any rejection
 * or parse error into LiveFailure(INVALID_RESPONSE).
 */
fun providerHttpUri(value: String): URI = try {
    // Control characters, DEL and backslashes are rejected before the URI is parsed.
    if (value.length > 32_768 || value.any { it <= ' ' || it == '\u007f' || it == '\\' }) throw LiveFailure(LiveError.INVALID_RESPONSE)
    val uri = URI(value)
    // A missing scheme gives null, which is not in the set; port -1 means no port was given, and 0
    // is refused.
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
        uri.rawFragment != null || uri.port !in -1..65_535 || uri.port == 0
    ) throw LiveFailure(LiveError.INVALID_RESPONSE)
    uri
} catch (failure: LiveFailure) {
    throw failure
} catch (_: Exception) {
    throw LiveFailure(LiveError.INVALID_RESPONSE)
}
