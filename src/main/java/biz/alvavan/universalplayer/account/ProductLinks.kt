/*
 * Checks a configured password-recovery link and returns it in ASCII form. It throws unless the
 * link is an https URL with a host, no port, no user info, no query and no fragment, and exactly
 * the recovery path.
 */
package biz.alvavan.universalplayer.account

import java.net.URI
import java.net.URISyntaxException

object ProductLinks {
    const val DEFAULT_RECOVERY_URL = "https://accounts.example/login/forgot"

    @Throws(URISyntaxException::class)
    fun recovery(value: String): String {
        // A malformed string throws URISyntaxException here; a failed rule below throws
        // IllegalArgumentException from `require`.
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.port == -1 &&
                uri.rawPath == "/login/forgot" &&
                value.none { it.isWhitespace() || it == '\\' },
        )
        // Non-ASCII characters are percent-encoded in the returned string.
        return uri.toASCIIString()
    }
}
