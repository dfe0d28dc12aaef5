/*
 * Derives a stable lowercase hex identity for a media connection by hashing its private settings
 * with SHA-256, using a type tag plus the Stalker portal, MAC and device ids or the Xtream URL and
 * credentials.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.XtreamConfig
import java.security.MessageDigest

object LibraryConnectionIdentity {
    fun fingerprint(media: MediaConfigSummary): String {
        // Throws if the summary has no private config; missing Stalker device ids hash as empty
        // strings.
        val fields = when (val config = requireNotNull(media.privateConfig)) {
            is StalkerConfig -> listOf("stalker", config.portalUrl, config.mac, config.deviceId1.orEmpty(), config.deviceId2.orEmpty())
            is XtreamConfig -> listOf("xtream", config.baseUrl, config.username, config.password)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Length-prefix each field so that field boundaries cannot be shifted.
        fields.forEach { value ->
            val bytes = value.toByteArray(Charsets.UTF_8)
            digest.update(bytes.size.toString().toByteArray(Charsets.US_ASCII))
            digest.update(0)
            digest.update(bytes)
        }
        // Masking keeps each byte in 0 to 255, so the 32-byte digest always becomes 64 hex
        // characters.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
