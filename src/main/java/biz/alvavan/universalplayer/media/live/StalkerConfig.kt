/*
 * Portal address, MAC and optional device ids for a Stalker provider; toString redacts all of
 * them.
 */
package biz.alvavan.universalplayer.media.live

class StalkerConfig(
    val portalUrl: String,
    val mac: String,
    val deviceId1: String?,
    val deviceId2: String?
) : ProviderConfig() {
    override fun toString(): String = "StalkerConfig([redacted])"
}
