/*
 * Obtains the session key from a keystore backend by reusing a stored key, generating a new one,
 * or importing one when generation fails in specific ways. Generated and imported keys are
 * reloaded and self-tested before being returned. stage is set before each backend call so catch
 * blocks can attribute a failure, and report collects the first and final failing stage and cause.
 * assertNoSessionData runs before a key is returned or made. Every failure leaves as a
 * SessionStorageFailure carrying the report.
 */
package biz.alvavan.universalplayer.session

import javax.crypto.SecretKey

class CompatibleSessionKeyCreator(private val backend: SessionKeyCreationBackend, private val assertNoSessionData: () -> Unit) {
    private var report = KeyCreationReport()
    private var stage = KeyCreationStage.KEY_OPEN
    fun getReport(): KeyCreationReport = report

    fun create(): SecretKey {
        report = KeyCreationReport()
        try {
            stage = KeyCreationStage.KEY_OPEN; backend.open()
            stage = KeyCreationStage.ALIAS_CHECK
            // An existing key is reused only after the session-data check and the self-test pass.
            backend.existing()?.let { key -> step(KeyCreationStage.SESSION_DATA_CHECK) { assertNoSessionData() }; step(KeyCreationStage.KEY_SELF_TEST) { backend.verify(key) }; report = KeyCreationReport(method = KeyCreationMethod.KEYSTORE_EXISTING); return key }
            requireEmpty(KeyCreationStage.ALIAS_CHECK)
            step(KeyCreationStage.SESSION_DATA_CHECK) { assertNoSessionData() }
            step(KeyCreationStage.GENERATOR_OPEN) { backend.generatorOpen() }; step(KeyCreationStage.GENERATOR_INIT) { backend.generatorInit() }
            // The alias and session data are checked a second time after generator setup, just
            // before generate.
            requireEmpty(KeyCreationStage.ALIAS_CHECK); step(KeyCreationStage.SESSION_DATA_CHECK) { assertNoSessionData() }
            step(KeyCreationStage.GENERATOR_GENERATE) { backend.generate() }
        } catch (failure: Exception) { val failureStage = stage; val cause = classifyKeyCreationFailure(failure); report = KeyCreationReport(initialStage = failureStage, initialCause = cause); return recover(failureStage, cause) }
        return finish(KeyCreationMethod.KEYSTORE_GENERATE)
    }

    private fun recover(firstStage: KeyCreationStage, firstCause: KeyCreationCause): SecretKey {
        // Failures before the generator stages are never recovered.
        if (firstStage !in setOf(KeyCreationStage.GENERATOR_OPEN, KeyCreationStage.GENERATOR_INIT, KeyCreationStage.GENERATOR_GENERATE)) fail(KeyRecovery.REFUSED, firstStage, firstCause)
        try {
            step(KeyCreationStage.RECOVERY_CHECK) { backend.open() }
            // A key that appeared since the first attempt is accepted as recovered after the same
            // checks.
            step(KeyCreationStage.RECOVERY_CHECK) { backend.existing() }?.let { key -> step(KeyCreationStage.SESSION_DATA_CHECK) { assertNoSessionData() }; step(KeyCreationStage.KEY_SELF_TEST) { backend.verify(key) }; report = report.copy(method = KeyCreationMethod.KEYSTORE_RECOVERED, recovery = KeyRecovery.RECOVERED); return key }
            requireEmpty(KeyCreationStage.RECOVERY_CHECK); step(KeyCreationStage.SESSION_DATA_CHECK) { assertNoSessionData() }
        } catch (failure: Exception) { fail(KeyRecovery.REFUSED, stage, classifyKeyCreationFailure(failure)) }
        // Example: GENERATOR_GENERATE with INVALID_PARAMETERS is refused, while GENERATOR_INIT
        // with INVALID_PARAMETERS may import.
        val eligible = when (firstStage) { KeyCreationStage.GENERATOR_OPEN -> firstCause == KeyCreationCause.UNSUPPORTED_ALGORITHM; KeyCreationStage.GENERATOR_INIT -> firstCause in setOf(KeyCreationCause.PROVIDER_FAILURE, KeyCreationCause.INVALID_PARAMETERS); KeyCreationStage.GENERATOR_GENERATE -> firstCause == KeyCreationCause.PROVIDER_FAILURE; else -> false }
        if (!eligible) fail(KeyRecovery.REFUSED, firstStage, firstCause)
        try {
            step(KeyCreationStage.KEYSTORE_IMPORT) {
                backend.importKey {
                    val guardStage = KeyCreationStage.IMPORT_GUARD
                    // Setting IMPORT_GUARD lets the catch report a guard failure as REFUSED rather
                    // than IMPORT_FAILED.
                    stage = guardStage
                    backend.open(); assertNoSessionData(); requireEmpty(guardStage)
                    stage = KeyCreationStage.KEYSTORE_IMPORT
                }
            }
        } catch (failure: Exception) { fail(if (stage == KeyCreationStage.IMPORT_GUARD) KeyRecovery.REFUSED else KeyRecovery.IMPORT_FAILED, stage, classifyKeyCreationFailure(failure)) }
        return finish(KeyCreationMethod.KEYSTORE_IMPORT)
    }

    private fun finish(method: KeyCreationMethod): SecretKey = try {
        stage = KeyCreationStage.KEY_RELOAD; backend.open(); val key = backend.existing() ?: throw KeyCreationFault(KeyCreationCause.KEY_MISSING)
        stage = KeyCreationStage.KEY_SELF_TEST; backend.verify(key)
        report = report.copy(method = method, recovery = if (method == KeyCreationMethod.KEYSTORE_IMPORT) KeyRecovery.IMPORT_SUCCEEDED else KeyRecovery.NOT_ATTEMPTED)
        key
    } catch (failure: Exception) { val cause = classifyKeyCreationFailure(failure); if (report.initialStage == null) report = report.copy(initialStage = stage, initialCause = cause); fail(if (method == KeyCreationMethod.KEYSTORE_IMPORT) KeyRecovery.IMPORT_FAILED else KeyRecovery.NOT_ATTEMPTED, stage, cause) }

    private fun requireEmpty(at: KeyCreationStage) { stage = at; if (backend.existing() != null || backend.aliasPresent()) throw KeyCreationFault(KeyCreationCause.ALIAS_PRESENT) }
    private fun <T> step(at: KeyCreationStage, action: () -> T): T { stage = at; return action() }
    /**
     * Example: backend.open failing in create gives initialStage KEY_OPEN, which recover refuses,
     * so the thrown diagnostic is KEY_OPEN; any other initial stage maps to KEY_CREATE.
     */
    private fun fail(recovery: KeyRecovery, at: KeyCreationStage, cause: KeyCreationCause): Nothing { report = report.copy(recovery = recovery, finalStage = at, finalCause = cause); throw SessionStorageFailure(if (report.initialStage == KeyCreationStage.KEY_OPEN) SessionDiagnostic.KEY_OPEN else SessionDiagnostic.KEY_CREATE, report) }
}
