/*
 * Declares the steps a session key creator calls on its backend: alias check, generator setup,
 * generation, import, retrieval and verification.
 */
package biz.alvavan.universalplayer.session

import javax.crypto.SecretKey

interface SessionKeyCreationBackend {
    fun aliasPresent(): Boolean

    fun generatorOpen()

    fun open()

    fun generatorInit()

    fun generate()

    fun importKey(guard: () -> Unit)

    fun existing(): SecretKey?

    fun verify(key: SecretKey)
}
