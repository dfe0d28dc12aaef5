/*
 * Holds the status, the body text and a Retry-After value, and toString shows only the status.
 */
package biz.alvavan.universalplayer.analytics

class AnalyticsHttpResponse(
    val status: Int,
    val body: String,
    val retryAfter: String? = null,
) {
    override fun toString(): String = "AnalyticsHttpResponse(status=$status,[redacted])"
}
