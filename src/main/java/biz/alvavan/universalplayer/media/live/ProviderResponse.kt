/*
 * Holds a provider's HTTP status, body and headers; toString hides the body and headers.
 */
package biz.alvavan.universalplayer.media.live

class ProviderResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, List<String>> = emptyMap()
) {
    override fun toString(): String = "ProviderResponse(status=$status, [body and headers redacted])"
}
