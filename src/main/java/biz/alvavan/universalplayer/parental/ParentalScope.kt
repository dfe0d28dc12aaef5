/*
 * Derives the keys that separate stored parental filter data by access and provider setup. from
 * hashes the access id, service key and protocol, with and without the provider identity. When a
 * principal is given, it prefixes both keys with that account and keeps the plain keys as the
 * legacy pair.
 */
package biz.alvavan.universalplayer.parental

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.XtreamConfig
import java.security.MessageDigest

/** 현재 프로토콜·공급자 설정에서만 만들어지는 필터 저장 범위. */
class ParentalScope internal constructor(
    val accessId: Long,
    val key: String,
    val accessKey: String,
    val legacyKey: String? = null,
    val legacyAccessKey: String? = null,
    val accountPrincipal: String? = null
) {
    override fun toString(): String = "ParentalScope([local])"

    companion object {
        fun from(media: MediaConfigSummary, principal: String? = null): ParentalScope {
            // Trailing slashes are trimmed and the Stalker MAC is lowercased, so a URL with or
            // without a final slash yields one key. Every other config shares the single
            // unconfigured source.
            val source = when (val config = media.privateConfig) {
                is XtreamConfig -> listOf("xtream", config.baseUrl.trimEnd('/'), config.username)
                is StalkerConfig -> listOf("stalker", config.portalUrl.trimEnd('/'), config.mac.lowercase())
                else -> listOf("unconfigured")
            }
            val accessParts = listOf(
                media.accessId.toString(), media.serviceKey, media.protocol.name
            )
            val configKey = digest(accessParts + source)
            // Without a principal, key covers access plus provider, accessKey covers access alone,
            // and the legacy fields stay null.
            return if (principal == null) {
                ParentalScope(media.accessId, configKey, digest(accessParts))
            } else {
                // The legacy fields equal the key and accessKey that the principal-less call gives
                // for the same media.
                ParentalScope(
                    media.accessId,
                    digest(listOf("account", principal) + accessParts + source),
                    digest(listOf("account", principal) + accessParts),
                    configKey,
                    digest(accessParts),
                    principal
                )
            }
        }

        private fun digest(parts: List<String>): String {
            // Each part is length-prefixed before joining, so ["a|b"] becomes 3:a|b and ["a","b"]
            // becomes 1:a|1:b, which keeps the two lists from hashing alike.
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(parts.joinToString("|") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8))
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
