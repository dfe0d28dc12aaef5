/*
 * Finds or creates a 256-bit AES key kept in the Android Keystore under a single alias. Callers
 * use existing() first and call create() only when it returns null, because create() fails once
 * the alias exists.
 */
package biz.alvavan.universalplayer.media.library

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidLibraryIdentityKeys(private val alias: String) : LibraryIdentityKeys {
    /**
     * Opens a fresh keystore handle on every call, and load(null) must run before AndroidKeyStore
     * can be queried.
     */
    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Returns null when the alias is absent or holds an entry that is not a secret key.
     */
    override fun existing(): SecretKey? =
        store().getKey(alias, null) as? SecretKey

    override fun create(): SecretKey {
        // Throws IllegalStateException so that an existing key is never replaced.
        check(!store().containsAlias(alias))
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Restricts the key to GCM without padding and with randomized encryption, so the cipher
        // must generate the IV. The key can be used without user authentication.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }
}
