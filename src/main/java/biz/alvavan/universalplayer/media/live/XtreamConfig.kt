/*
 * Base URL and credentials for an Xtream provider; toString redacts all of them.
 */
package biz.alvavan.universalplayer.media.live

class XtreamConfig(
    val baseUrl: String,
    val username: String,
    val password: String
) : ProviderConfig() {
    override fun toString(): String = "XtreamConfig([redacted])"
}
