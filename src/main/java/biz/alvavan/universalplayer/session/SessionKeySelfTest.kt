/*
 * Checks that a secret key works for AES-GCM by encrypting and decrypting a fixed 32-byte block
 * with associated data. The check fails unless the generated IV is 12 bytes and the decrypted
 * bytes match the original. All buffers are cleared afterwards.
 */
package biz.alvavan.universalplayer.session

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Round-trips a fixed block with AES/GCM/NoPadding + 12-byte IV + 128-bit tag. */
internal fun verifySessionKeyRoundTrip(key: SecretKey) {
    val plaintext = ByteArray(32) { it.toByte() }
    val aad = "vydeo/key-self-test/v1".toByteArray(Charsets.UTF_8)
    var ciphertext: ByteArray? = null
    var decrypted: ByteArray? = null
    try {
        val encryptCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
            updateAAD(aad)
        }
        // The cipher creates its own IV on init, so a different length means the key or provider
        // uses a profile that this check rejects.
        if (encryptCipher.iv.size != 12) {
            throw KeyCreationFault(KeyCreationCause.KEY_PROFILE_INVALID)
        }
        ciphertext = encryptCipher.doFinal(plaintext)
        val decryptCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Decryption must reuse the IV from the encrypt cipher and a 128-bit tag, and must see
            // the same AAD, or doFinal fails authentication.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encryptCipher.iv))
            updateAAD(aad)
        }
        decrypted = decryptCipher.doFinal(ciphertext)
        if (!MessageDigest.isEqual(plaintext, decrypted)) {
            throw KeyCreationFault(KeyCreationCause.CRYPTO_FAILURE)
        }
    } finally {
        // This runs even when a step throws, so no test bytes stay in memory after a failure.
        plaintext.fill(0)
        aad.fill(0)
        ciphertext?.fill(0)
        decrypted?.fill(0)
    }
}
