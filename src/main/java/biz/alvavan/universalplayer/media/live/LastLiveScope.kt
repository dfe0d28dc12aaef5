/*
 * Hashes account and connection identity into an opaque hex key, which FileLastLiveStore uses as a
 * file name.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.media.library.LibraryConnectionIdentity
import java.security.MessageDigest

class LastLiveScope private constructor(internal val key: String) {
    override fun equals(other: Any?) = other is LastLiveScope && key == other.key
    override fun hashCode() = key.hashCode()
    /**
     * The key is kept out of the string form.
     */
    override fun toString() = "LastLiveScope([local])"

    companion object {
        fun from(media: MediaConfigSummary, accountPrincipal: String?): LastLiveScope? {
            if (accountPrincipal.isNullOrBlank()) return null
            // If any identity part is missing, there is no scope, and nothing can be stored.
            if (media.accessId <= 0L || media.serviceKey.isBlank() || media.privateConfig == null) return null
            val fields = listOf(
                "last-live-v1",
                accountPrincipal,
                media.accessId.toString(),
                media.serviceKey,
                media.protocol.name,
                LibraryConnectionIdentity.fingerprint(media),
            )
            // Length-prefixed fields keep the hashed input unambiguous.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(fields.joinToString("|") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8))
            // Masking with 0xff turns a byte of -1 into 255, printed as "ff". The result is always
            // 64 lowercase hex characters.
            return LastLiveScope(digest.joinToString("") { "%02x".format(it.toInt() and 0xff) })
        }
    }
}
