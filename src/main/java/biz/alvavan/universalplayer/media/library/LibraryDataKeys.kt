/*
 * Keeps one AES-256 data key that is stored only after being wrapped with AES-GCM under the key
 * from another LibraryIdentityKeys, and persisted through the read and write callbacks. existing
 * unwraps the stored blob once and then serves the cached key. create returns any existing key, or
 * else generates, wraps, writes and caches a new one. Both lock on the instance.
 */
package biz.alvavan.universalplayer.media.library

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class LibraryDataKeys(
    private val wrapping: LibraryIdentityKeys,
    private val read: () -> ByteArray?,
    private val write: (ByteArray) -> Unit,
) : LibraryIdentityKeys {
    private var cached: SecretKey? = null
    override fun existing(): SecretKey? = synchronized(this) {
        cached ?: read()?.let { wrapped ->
            // Layout: version byte, 12-byte IV, then 32-byte key plus 16-byte GCM tag.
            require(wrapped.size == 61 && wrapped[0].toInt() == 1)
            val key = wrapping.existing() ?: throw LibraryStorageFailure()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, wrapped.copyOfRange(1, 13)),
            )
            cipher.updateAAD(AAD)
            val raw = cipher.doFinal(wrapped, 13, wrapped.size - 13)
            try {
                SecretKeySpec(raw, "AES").also { cached = it }
            } finally {
                raw.fill(0)
            }
        }
    }

    @Synchronized
    override fun create(): SecretKey {
        existing()?.let { return it }
        val generated = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val raw = generated.encoded
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no IV given, the cipher picks its own IV, which is read back and stored in
            // front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrapping.existing() ?: wrapping.create())
            cipher.updateAAD(AAD)
            require(cipher.iv.size == 12)
            write(byteArrayOf(1) + cipher.iv + cipher.doFinal(raw))
            // The key is cached only after write returns, so a failed write leaves nothing cached.
            cached = generated
            return generated
        } finally {
            raw.fill(0)
        }
    }

    companion object {
        private val AAD = "universal-library-data-key-v2".toByteArray()
    }
}
