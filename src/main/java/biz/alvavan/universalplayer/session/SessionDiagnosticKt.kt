/*
 * Runs a storage block and rethrows storage failures and cancellations unchanged. Any other
 * exception becomes a SessionStorageFailure with the given code, so nested steps keep the
 * innermost code.
 */
@file:JvmName("SessionDiagnosticKt")

package biz.alvavan.universalplayer.session

@Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
internal inline fun <T> sessionStorageStep(
    code: SessionDiagnostic,
    block: () -> T,
): T = try {
    block()
} catch (error: SessionStorageFailure) {
    throw error
} catch (error: SessionOperationCancelled) {
    throw error
} catch (error: Exception) {
    throw SessionStorageFailure(code)
}
