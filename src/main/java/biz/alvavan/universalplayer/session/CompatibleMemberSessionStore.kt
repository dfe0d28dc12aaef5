/*
 * Keeps one member credential in either the keystore-backed store or a private fallback store, and
 * treats data in both as a conflict. Reads pick the private store whenever it holds data. Writes
 * try the keystore first and fall back to the private store only for key or cipher failures when
 * no encrypted data existed beforehand. mode remembers the chosen backend between calls, and
 * initial holds the keystore failure that caused a fallback. All public calls hold one lock.
 */
package biz.alvavan.universalplayer.session

class CompatibleMemberSessionStore(
    private val encrypted: MemberSessionStore,
    private val privateStore: MemberSessionStore,
    private val encryptedDataPresent: () -> Boolean,
    private val privateDataPresent: () -> Boolean,
) : MemberSessionStore {
    /**
     * The lock lives in the companion, so separate instances over the same stores also exclude
     * each other.
     */
    private companion object { val storageLock = Any() }
    private var mode = SessionStorageMode.KEYSTORE; private var initial: SessionStorageFailure? = null
    override fun storageMode(): SessionStorageMode = synchronized(storageLock) { mode }
    /**
     * In private mode this is the key report of the failure that caused the fallback; an instance
     * that has only read private data has initial null and returns null.
     */
    override fun keyCreationReport(): KeyCreationReport? = synchronized(storageLock) { if (mode == SessionStorageMode.PRIVATE_STORAGE) initial?.keyReport else encrypted.keyCreationReport() }

    override fun read(): StoredMemberCredential? = synchronized(storageLock) {
        if (present(privateDataPresent)) { requireNoEncryptedData(); mode = SessionStorageMode.PRIVATE_STORAGE; return privateStep { privateStore.read() } }
        mode = SessionStorageMode.KEYSTORE; return encrypted.read()
    }

    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    override fun write(value: StoredMemberCredential) {
        synchronized(storageLock) {
            // Once private storage is in use, later writes stay there and the keystore is not
            // tried again.
            if (mode == SessionStorageMode.PRIVATE_STORAGE || present(privateDataPresent)) {
                requireNoEncryptedData(); privateStep { privateStore.write(value) }; mode = SessionStorageMode.PRIVATE_STORAGE; return
            }
            val preexisting = present(encryptedDataPresent)
            try { encrypted.write(value); mode = SessionStorageMode.KEYSTORE; initial = null; return } catch (failure: SessionStorageFailure) {
                // The keystore failure is rethrown if encrypted data existed before the attempt or
                // eligible rejects it; otherwise it is kept for relabelling private-store errors.
                if (preexisting || !eligible(failure)) throw failure; initial = failure
            }
            // Both stores are checked again right before the private write, so data that appeared
            // since the first checks ends as STORAGE_CONFLICT instead of a second copy.
            privateStep { requireNoEncryptedData(); if (present(privateDataPresent)) throw SessionStorageFailure(SessionDiagnostic.STORAGE_CONFLICT); privateStore.write(value) }
            mode = SessionStorageMode.PRIVATE_STORAGE
        }
    }

    override fun clear() {
        synchronized(storageLock) {
            var failure: SessionStorageFailure? = null
            // Both clears always run, the private-store failure takes priority over the keystore
            // one, and mode is reset before any failure is thrown.
            try { privateStep { privateStore.clear() } } catch (caught: SessionStorageFailure) { failure = caught }
            try {
                try { encrypted.clear() } catch (caught: SessionStorageFailure) { throw caught } catch (cancelled: SessionOperationCancelled) { throw cancelled } catch (_: Exception) { throw SessionStorageFailure(SessionDiagnostic.STORAGE_UNKNOWN) }
            } catch (caught: SessionStorageFailure) { if (failure == null) failure = caught }
            mode = SessionStorageMode.KEYSTORE; initial = null; failure?.let { throw it }
        }
    }

    private fun eligible(failure: SessionStorageFailure): Boolean {
        // Example: KEY_CREATE whose report ends with cause SESSION_DATA_PRESENT returns false,
        // while CIPHER_INIT with no report returns true.
        if (failure.diagnostic !in setOf(SessionDiagnostic.KEY_OPEN, SessionDiagnostic.KEY_LOOKUP, SessionDiagnostic.KEY_CREATE, SessionDiagnostic.CIPHER_INIT, SessionDiagnostic.CIPHER_FINAL)) return false
        val report = failure.keyReport ?: return true
        return report.initialStage != KeyCreationStage.SESSION_DATA_CHECK && report.finalStage != KeyCreationStage.SESSION_DATA_CHECK && report.initialCause != KeyCreationCause.SESSION_DATA_PRESENT && report.finalCause !in setOf(KeyCreationCause.SESSION_DATA_PRESENT, KeyCreationCause.STORAGE_FAILURE)
    }
    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    private fun present(check: () -> Boolean): Boolean = try { check() } catch (failure: SessionStorageFailure) { throw failure } catch (cancelled: SessionOperationCancelled) { throw cancelled } catch (_: Exception) { throw SessionStorageFailure(SessionDiagnostic.STORAGE_CONFLICT) }
    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    private fun requireNoEncryptedData() { if (present(encryptedDataPresent)) throw SessionStorageFailure(SessionDiagnostic.STORAGE_CONFLICT) }
    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    private fun <T> privateStep(action: () -> T): T = try {
        try { action() } catch (failure: SessionStorageFailure) { throw failure } catch (cancelled: SessionOperationCancelled) { throw cancelled } catch (_: Exception) { throw SessionStorageFailure(SessionDiagnostic.STORAGE_UNKNOWN) }
    } catch (failure: SessionStorageFailure) { val report = initial; throw SessionStorageFailure(report?.diagnostic ?: failure.diagnostic, report?.keyReport, failure.privateDiagnostic ?: failure.diagnostic) }
}
