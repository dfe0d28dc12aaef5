/*
 * Storage failure that carries a public diagnostic, an optional key report and an optional private
 * diagnostic.
 */
package biz.alvavan.universalplayer.session

internal class SessionStorageFailure(
    val diagnostic: SessionDiagnostic = SessionDiagnostic.STORAGE_UNKNOWN,
    val keyReport: KeyCreationReport? = null,
    val privateDiagnostic: SessionDiagnostic? = null
) : Exception("Session locale indisponible. Réessayez.")
