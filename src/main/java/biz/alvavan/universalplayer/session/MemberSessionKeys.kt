/*
 * Manages the secret key for stored credentials: look it up, create it, optionally check a new key
 * before its first write, report on its creation, and delete it.
 */
package biz.alvavan.universalplayer.session

import java.security.KeyStoreException
import javax.crypto.SecretKey

internal interface MemberSessionKeys {
    fun existing(): SecretKey?
    fun create(): SecretKey
    fun verifyForFirstWrite(key: SecretKey) = Unit
    fun creationReport(): KeyCreationReport? = null

    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class, KeyStoreException::class)
    fun delete()
}
