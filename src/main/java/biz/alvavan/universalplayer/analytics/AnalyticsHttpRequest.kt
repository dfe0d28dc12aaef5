/*
 * Carries the endpoint, encoded body and bearer token, and toString hides all three.
 */
package biz.alvavan.universalplayer.analytics

import java.net.URL

class AnalyticsHttpRequest(
    val url: URL,
    val body: ByteArray,
    val bearer: String,
) {
    override fun toString(): String = "AnalyticsHttpRequest([redacted])"
}
