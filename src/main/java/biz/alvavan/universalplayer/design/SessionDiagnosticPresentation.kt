/*
 * Builds a bilingual debug message that describes the outcome of sign-in and session storage from
 * a SessionController.UiState. text returns nothing unless debug is on and a diagnostic exists. It
 * then takes either a short success message or a failure message that maps each diagnostic to a
 * stage description. Both messages add lines from keyDetails when a key-creation report is
 * present. Only failures also report the private-storage diagnostic. All output is derived from
 * the passed state, and nothing is kept between calls.
 */
package biz.alvavan.universalplayer.design

import biz.alvavan.universalplayer.session.KeyCreationStage
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionDiagnostic
import biz.alvavan.universalplayer.session.SessionStorageMode

internal object SessionDiagnosticPresentation {
    /**
     * Returns a debug message built from the session diagnostic enums, or null when debug is off
     * or no diagnostic is available.
     */
    fun text(state: SessionController.UiState, debug: Boolean, french: Boolean): String? {
        // The debug flag is checked before any state is read, so the result is always null when
        // debug is off.
        if (!debug) return null
        val diagnostic = state.sessionDiagnostic ?: return null
        // On success a missing storage mode is shown as KEYSTORE, so a null storageMode with no
        // key report yields "DEBUG · SESSION_OK / KEYSTORE\nSession saved".
        if (diagnostic == SessionDiagnostic.SESSION_OK) {
            val persistence = (state.storageMode ?: SessionStorageMode.KEYSTORE).name
            val saved = if (french) "Session sauvegardée" else "Session saved"
            return "DEBUG · SESSION_OK / $persistence\n$saved${keyDetails(state, french)}"
        }
        // The when is exhaustive over SessionDiagnostic with no else branch, so adding an enum
        // value stops compilation until a stage text is added here.
        val stage = when (diagnostic) {
            SessionDiagnostic.NETWORK -> if (french) "communication réseau avec MEMBER" else "network communication with MEMBER"
            SessionDiagnostic.SERVER_401 -> if (french) "connexion refusée par MEMBER (HTTP 401)" else "MEMBER rejected sign-in (HTTP 401)"
            SessionDiagnostic.SERVER_403 -> if (french) "accès refusé par MEMBER (HTTP 403)" else "MEMBER denied access (HTTP 403)"
            SessionDiagnostic.SERVER_429 -> if (french) "limitation des tentatives par MEMBER (HTTP 429)" else "MEMBER request limit (HTTP 429)"
            SessionDiagnostic.SERVER_5XX -> if (french) "erreur du serveur MEMBER (HTTP 5xx)" else "MEMBER server error (HTTP 5xx)"
            SessionDiagnostic.SERVER_OTHER -> if (french) "autre refus HTTP du serveur MEMBER" else "other MEMBER HTTP rejection"
            SessionDiagnostic.RESPONSE_DECODE -> if (french) "décodage ou validation de la réponse MEMBER" else "decoding or validating the MEMBER response"
            SessionDiagnostic.INPUT_INVALID -> if (french) "validation des champs de connexion" else "validating sign-in fields"
            SessionDiagnostic.SESSION_CHANGED -> if (french) "session modifiée pendant la connexion" else "session changed during sign-in"
            SessionDiagnostic.KEY_LOOKUP -> if (french) "récupération de la clé de sécurité Android" else "retrieving the Android security key"
            SessionDiagnostic.KEY_CREATE -> if (french) "création de la clé de sécurité Android" else "creating the Android security key"
            SessionDiagnostic.KEY_OPEN -> if (french) "ouverture du coffre de clés Android" else "opening Android Keystore"
            SessionDiagnostic.CIPHER_INIT -> if (french) "initialisation du chiffrement sécurisé" else "initializing secure encryption"
            SessionDiagnostic.CIPHER_FINAL -> if (french) "opération de chiffrement ou de déchiffrement" else "encryption or decryption operation"
            SessionDiagnostic.BLOB_READ -> if (french) "lecture des données locales de session" else "reading local session data"
            SessionDiagnostic.BLOB_WRITE -> if (french) "écriture des données chiffrées de session" else "writing encrypted session data"
            SessionDiagnostic.BLOB_SYNC -> if (french) "synchronisation des données sur le disque" else "synchronizing session data to disk"
            SessionDiagnostic.BLOB_COMMIT -> if (french) "validation de l’écriture atomique" else "committing the atomic write"
            SessionDiagnostic.BLOB_VERIFY -> if (french) "vérification des données après écriture" else "verifying data after writing"
            SessionDiagnostic.STORAGE_CONFLICT -> if (french) "données de session existantes ou état de stockage incertain" else "existing session data or uncertain storage state"
            SessionDiagnostic.LOGOUT_MARKER -> if (french) "gestion du marqueur local de déconnexion" else "managing the local sign-out marker"
            SessionDiagnostic.STORAGE_UNKNOWN -> if (french) "stockage sécurisé, étape non identifiée" else "secure storage, unidentified stage"
            SessionDiagnostic.LOGIN_UNKNOWN -> if (french) "connexion, étape non identifiée" else "sign-in, unidentified stage"
            // This branch cannot be reached because SESSION_OK returned earlier. It exists only to
            // keep the when exhaustive, and error would throw IllegalStateException if it ran.
            SessionDiagnostic.SESSION_OK -> error("Handled above")
        }
        val title = if (french) "ÉCHEC DE CONNEXION" else "SIGN-IN FAILED"
        val codeLabel = if (french) "Code diagnostic : " else "Diagnostic code: "
        val stageLabel = if (french) "Étape : " else "Stage: "
        // For example, SERVER_401 in English renders as "SIGN-IN FAILED\nDiagnostic code:
        // SERVER_401\nStage: MEMBER rejected sign-in (HTTP 401)", followed by any key details.
        val message = "$title\n$codeLabel${diagnostic.name}\n$stageLabel$stage${keyDetails(state, french)}"
        // The private-storage diagnostic is appended only on this failure path, so it never
        // appears in a SESSION_OK message even when it is set.
        val alternativeDiagnostic = state.privateStorageDiagnostic
        return if (alternativeDiagnostic == null) {
            message
        } else {
            val alternativeLabel = if (french) "Stockage alternatif : " else "Alternative storage: "
            "$message\n${alternativeLabel}PRIVATE_STORAGE / ${alternativeDiagnostic.name}"
        }
    }

    /**
     * Returns an empty string when there is no report. Every section starts with its own newline,
     * so the result can be concatenated directly after the stage or success line.
     */
    private fun keyDetails(state: SessionController.UiState, french: Boolean): String {
        val report = state.keyCreationReport ?: return ""
        val details = StringBuilder()
        // The method is hidden only when storage mode is PRIVATE_STORAGE, so a null storage mode
        // still shows it.
        val renderedMethod = report.method?.takeIf { state.storageMode != SessionStorageMode.PRIVATE_STORAGE }
        if (renderedMethod != null) {
            details.append(if (french) "\nMéthode : " else "\nMethod: ").append(renderedMethod.name)
            // The profile text is fixed here and is not read from the report.
            details.append(if (french) " · Profil : AES256_GCM" else " · Profile: AES256_GCM")
        }
        report.initialStage?.let { initial ->
            details.append(if (french) "\nÉchec initial : " else "\nInitial failure: ")
            // The prefix is KEY_OPEN only for the KEY_OPEN stage and KEY_CREATE for every other
            // stage, so a KEY_OPEN stage prints "KEY_OPEN / KEY_OPEN".
            details.append(if (initial == KeyCreationStage.KEY_OPEN) "KEY_OPEN / " else "KEY_CREATE / ").append(initial.name)
            // A missing initial cause is appended through StringBuilder as the literal text
            // "null".
            details.append(" · ").append(report.initialCause?.name)
            details.append(if (french) "\nRepli Keystore : " else "\nKeystore recovery: ").append(report.recovery.name)
        }
        // The final-stage section is independent of the initial one, so a report may show both,
        // either or neither.
        report.finalStage?.let { final ->
            details.append(if (french) "\nÉtape finale : " else "\nFinal stage: ").append(final.name)
            details.append(" · ").append(report.finalCause?.name)
        }
        return details.toString()
    }
}
