/*
 * Manages one AES-256 GCM session key in the Android Keystore: it finds an existing key, creates
 * one through a CompatibleSessionKeyCreator driven by an inline backend, checks a key's profile
 * and round trip before first write, and deletes it. Every public method runs under one lock
 * shared by all instances and updates or reads a single report. Store-open failures become
 * KEY_OPEN and lookup failures KEY_LOOKUP, while SessionStorageFailure and
 * SessionOperationCancelled pass through unchanged.
 */
package biz.alvavan.universalplayer.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.SecretKeySpec

/** Member session keys kept in the Android Keystore under [alias]. */
class AndroidMemberSessionKeys(
    private val alias: String,
    private val assertNoSessionData: () -> Unit = { throw KeyCreationFault(KeyCreationCause.SESSION_DATA_PRESENT) },
    private val openStore: () -> KeyStore = {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    },
) : MemberSessionKeys {
    // Null until set: KEYSTORE_EXISTING when existing() finds a key or a first-write check starts,
    // the creator's report after create(), and cleared by delete().
    private var report: KeyCreationReport? = null

    override fun existing(): SecretKey? = synchronized(keyLock) {
        try {
            store().let { keyStore ->
                lookup(keyStore)?.also {
                    report = KeyCreationReport(KeyCreationMethod.KEYSTORE_EXISTING)
                }
            }
        } catch (s: SessionStorageFailure) {
            throw s
        } catch (s: SessionOperationCancelled) {
            throw s
        } catch (_: Exception) {
            // An open failure already arrives as KEY_OPEN from store() and is rethrown above, so
            // only lookup errors end up as KEY_LOOKUP.
            throw SessionStorageFailure(SessionDiagnostic.KEY_LOOKUP)
        }
    }

    override fun create(): SecretKey {
        synchronized(keyLock) {
            // The creator decides the step order; open() must run before any step using opened,
            // and generatorOpen() before generatorInit() or generate(), since both fields are
            // lateinit.
            val creator = CompatibleSessionKeyCreator(object : SessionKeyCreationBackend {
                private lateinit var opened: KeyStore
                private lateinit var generator: KeyGenerator
                // Calls openStore directly, so a failure here is not mapped to KEY_OPEN as store()
                // would map it.
                override fun open() { opened = openStore() }
                override fun existing(): SecretKey? = lookup(opened)
                // The alias counts as present if either containsAlias or a scan of aliases() finds
                // it.
                override fun aliasPresent(): Boolean = opened.containsAlias(alias) || opened.aliases().asSequence().any { it == alias }
                override fun generatorOpen() { generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore") }
                override fun generatorInit() {
                    generator.init(
                        KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        ).setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(false).build()
                    )
                }
                override fun generate() { generator.generateKey() }
                override fun importKey(guard: () -> Unit) {
                    // 32 random bytes give a 256-bit AES key, imported with the same GCM,
                    // no-padding, no-auth profile as generatorInit, so verifyAndroidKey accepts
                    // keys from either path.
                    val raw = ByteArray(32)
                    try {
                        SecureRandom().nextBytes(raw)
                        val entry = KeyStore.SecretKeyEntry(SecretKeySpec(raw, "AES"))
                        val protection = KeyProtection.Builder(
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(false).build()
                        // guard runs immediately before the write, so it can abort without any
                        // entry being stored; the finally zeroes raw whether or not the write
                        // succeeds.
                        guard(); opened.setEntry(alias, entry, protection)
                    } finally { raw.fill(0) }
                }
                override fun verify(key: SecretKey) { verifyAndroidKey(key) }
            }, assertNoSessionData)
            // The finally copies the creator's report even when create() throws, so creationReport
            // describes a failed attempt too.
            try { return creator.create() } finally { report = creator.getReport() }
        }
    }

    override fun verifyForFirstWrite(key: SecretKey) = synchronized(keyLock) {
        // Set first so the catch below has a report to copy; on success it stays
        // KEYSTORE_EXISTING.
        report = KeyCreationReport(KeyCreationMethod.KEYSTORE_EXISTING)
        try { verifyAndroidKey(key) }
        catch (e: Exception) {
            val current = report!!
            // Positional copy keeps the first field and records KEY_SELF_TEST as stage, the
            // classified cause, REFUSED recovery, then that stage and cause again.
            report = current.copy(
                current.method,
                KeyCreationStage.KEY_SELF_TEST,
                classifyKeyCreationFailure(e),
                KeyRecovery.REFUSED,
                KeyCreationStage.KEY_SELF_TEST,
                classifyKeyCreationFailure(e)
            )
            throw SessionStorageFailure(
                SessionDiagnostic.KEY_CREATE,
                report
            )
        }
    }

    private fun verifyAndroidKey(key: SecretKey) {
        val keyInfo = SecretKeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // Each property must match exactly; purposes compares the whole bitmask, so a key with
        // only ENCRYPT, or with an extra purpose, is rejected.
        if (keyInfo.keySize != 256 || keyInfo.blockModes.toSet() != setOf(KeyProperties.BLOCK_MODE_GCM) ||
            keyInfo.encryptionPaddings.toSet() != setOf(KeyProperties.ENCRYPTION_PADDING_NONE) ||
            keyInfo.purposes != (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) ||
            keyInfo.isUserAuthenticationRequired
        ) throw KeyCreationFault(KeyCreationCause.KEY_PROFILE_INVALID)
        // Keystore-held keys return null here; a non-null array means the material is readable, so
        // it is zeroed before rejecting.
        key.encoded?.let { it.fill(0); throw KeyCreationFault(KeyCreationCause.KEY_PROFILE_INVALID) }
        // Reached only after every profile check has passed.
        verifySessionKeyRoundTrip(key)
    }

    override fun creationReport(): KeyCreationReport? = synchronized(keyLock) { report }

    override fun delete() {
        synchronized(keyLock) {
            val keyStore = store(); if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            // check throws IllegalStateException if the alias survived deletion, leaving report
            // unchanged.
            check(!keyStore.containsAlias(alias)); report = null
        }
    }

    private fun store(): KeyStore = try {
        openStore()
    } catch (s: SessionStorageFailure) {
        throw s
    } catch (s: SessionOperationCancelled) {
        throw s
    } catch (_: Exception) {
        throw SessionStorageFailure(SessionDiagnostic.KEY_OPEN)
    }

    private fun lookup(keyStore: KeyStore): SecretKey? {
        // No password is passed; a missing alias yields null, meaning no key exists yet.
        val key = keyStore.getKey(alias, null) ?: return null
        // An alias holding something other than a secret key is reported as a conflict, not as
        // absence.
        return key as? SecretKey ?: throw KeyCreationFault(KeyCreationCause.ALIAS_PRESENT)
    }

    private companion object {
        /**
         * Lives in the companion, so every instance shares this one lock whatever its alias.
         */
        val keyLock = Any()
    }
}
