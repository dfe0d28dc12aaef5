/*
 * Accepts only an absolute https URL with a non-blank host, with no user info, fragment,
 * whitespace or control characters, and returns it parsed. Otherwise it throws.
 */
@file:JvmName("DebugReleaseKt")

package biz.alvavan.universalplayer.updates

import java.net.URI

fun validateHttpsUrl(value: String): URI {
    require(value.length <= 4_096 && value.none { it.isWhitespace() || it.isISOControl() })
    val uri = URI(value)
    require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank())
    require(uri.rawUserInfo == null && uri.rawFragment == null)
    // URI.port is -1 when no port is given.
    require(uri.port == -1 || uri.port in 1..65_535)
    return uri
}
