/*
 * Encrypts and decrypts private identity records with AES-GCM, binding each ciphertext to its
 * source and record key through associated data, so a blob moved to another record fails
 * authentication. seal uses the data key set when one is given, and the auth keys otherwise, and
 * records that choice in a leading domain byte. open reads that byte to pick the matching key and
 * never creates keys. Both methods are synchronized because they share the cached keys.
 */
package biz.alvavan.universalplayer.media.library

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM record container bound through associated data to its source and record key. */
class LibraryIdentityCipher(
    private val keys: LibraryIdentityKeys,
    private val dataKeys: LibraryIdentityKeys? = null,
) {

    private var cachedKey: SecretKey? = null
    private var cachedDataKey: SecretKey? = null

    /** Produces: domain byte, 12-byte IV, ciphertext with tag. */
    @Synchronized
    fun seal(
        source: LibrarySource,
        key: LibraryPrivateRecordKey,
        value: LibraryPrivateIdentity,
    ): ByteArray {
        val plain = value.copyBytes()
        try {
            val dataKey = dataKeys?.let { dataManager ->
                cachedDataKey ?: (dataManager.existing() ?: dataManager.create()).also { cachedDataKey = it }
            } ?: (cachedKey ?: (keys.existing() ?: keys.create()).also { cachedKey = it })
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, dataKey)
                updateAAD(aad(source, key))
            }
            // open always reads bytes 1 to 12 as the IV, so any other IV length fails the seal
            // here.
            check(cipher.iv.size == 12)
            val domain = if (dataKeys == null) DOMAIN_AUTH else DOMAIN_DATA
            return byteArrayOf(domain) + cipher.iv + cipher.doFinal(plain)
        } catch (error: Exception) {
            throw LibraryStorageFailure()
        } finally {
            // The plaintext copy is zeroed on every exit path, including failures.
            plain.fill(0)
        }
    }

    @Synchronized
    fun open(
        source: LibrarySource,
        key: LibraryPrivateRecordKey,
        encrypted: ByteArray,
    ): LibraryPrivateIdentity? {
        var plain: ByteArray? = null
        return try {
            // The lower bound 30 is 1 domain byte, 12 IV bytes, a 16-byte tag and at least one
            // ciphertext byte.
            require(encrypted.size in 30..24605)
            when (encrypted[0]) {
                DOMAIN_DATA -> cachedDataKey ?: dataKeys?.existing()?.also { cachedDataKey = it } ?: return null
                DOMAIN_AUTH -> cachedKey ?: keys.existing()?.also { cachedKey = it } ?: return null
                else -> throw IllegalArgumentException()
            }.let { dataKey ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    val iv = encrypted.copyOfRange(1, 13)
                    init(Cipher.DECRYPT_MODE, dataKey, GCMParameterSpec(128, iv))
                    updateAAD(aad(source, key))
                }
                plain = cipher.doFinal(encrypted, 13, encrypted.size - 13)
                LibraryPrivateIdentity(plain!!)
            }
        } catch (error: Exception) {
            // Any failure, including a tag mismatch from different associated data, yields null
            // instead of throwing.
            null
        } finally {
            plain?.fill(0)
        }
    }

    /**
     * Each field is length-prefixed, as in 3:abc, so different field values cannot join into the
     * same bytes.
     */
    private fun aad(source: LibrarySource, key: LibraryPrivateRecordKey): ByteArray =
        listOf(
            "library-private-v1",
            source.accessId.toString(),
            source.protocol.name,
            source.fingerprint,
            source.epoch.toString(),
            key.encoded(),
        ).joinToString("") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8)

    private companion object {
        const val DOMAIN_AUTH: Byte = 1
        const val DOMAIN_DATA: Byte = 2
    }
}
