/*
 * Defines the single API error type. Its factories map local causes and HTTP statuses to a kind
 * and a French message for the user. They keep only recognised auth codes, so
 * isDefinitiveSessionFailure can tell which failures end the session.
 */
package biz.alvavan.universalplayer.api

class ApiFailure private constructor(
    val status: Int?,
    val kind: ApiFailureKind,
    val displayMessage: String,
    val authCode: String? = null
) : Exception(displayMessage) {
    /**
     * True only for a status and auth code pair listed here: 401 with session_revoked is true,
     * while 401 with access_expired is false, and a null authCode is never definitive.
     */
    val isDefinitiveSessionFailure: Boolean
        get() = when (status) {
            401 -> authCode in setOf(
                "invalid_refresh", "session_revoked", "device_revoked", "session_expired",
                "account_inactive", "credentials_changed", "refresh_expired"
            )
            403 -> authCode == "account_blocked"
            409 -> authCode == "refresh_reuse_detected"
            else -> false
        }

    companion object {
        /**
         * Allow-list for server auth codes; http stores any other value as null.
         */
        private val authCodes = setOf(
            "invalid_credentials", "invalid_access", "access_expired", "invalid_refresh",
            "session_revoked", "device_revoked", "session_expired", "account_inactive",
            "credentials_changed", "refresh_expired", "account_blocked",
            "refresh_reuse_detected", "invalid_recovery_key", "rate_limited",
            "authorization_unavailable"
        )

        fun invalidInput() = ApiFailure(
            status = null,
            kind = ApiFailureKind.INVALID_INPUT,
            displayMessage = "Veuillez vérifier les champs de connexion."
        )

        fun transport() = ApiFailure(
            status = null,
            kind = ApiFailureKind.TRANSPORT,
            displayMessage = "Connexion impossible. Vérifiez le réseau et réessayez."
        )

        fun invalidResponse() = ApiFailure(
            status = null,
            kind = ApiFailureKind.INVALID_RESPONSE,
            displayMessage = "Réponse serveur non reconnue. Aucune donnée privée n'est affichée."
        )

        fun http(status: Int, invalidCredentials: Boolean = false, authCode: String? = null): ApiFailure {
            // An unknown code becomes null here, so neither the 401 message choice nor
            // isDefinitiveSessionFailure can act on it.
            val code = authCode?.takeIf(authCodes::contains)
            // A status not matched below, such as 418 or 501, falls through to INVALID_RESPONSE
            // with the status still stored.
            return when (status) {
                400 -> ApiFailure(status, ApiFailureKind.INVALID_INPUT,
                    "Requête refusée. Vérifiez la configuration et les champs saisis.", code)
                // The credentials message is chosen when the caller flags invalid credentials or
                // the filtered code is invalid_credentials; every other 401 gets the session
                // message.
                401 -> ApiFailure(status, ApiFailureKind.AUTHENTICATION,
                    displayMessage = if (invalidCredentials || code == "invalid_credentials") {
                        "Identifiant ou mot de passe refusé."
                    } else "Session expirée ou révoquée. Connectez-vous à nouveau.", authCode = code)
                403, 404 -> ApiFailure(status, ApiFailureKind.ACCESS_NOT_FOUND,
                    "Cet accès n'est plus disponible pour votre compte.", code)
                409 -> ApiFailure(status, ApiFailureKind.CONFIGURATION,
                    "Configuration média contradictoire ou protocole indisponible.", code)
                429 -> ApiFailure(status, ApiFailureKind.RATE_LIMITED,
                    "Trop de tentatives. Patientez avant de réessayer.", code)
                413, 415, 426 -> ApiFailure(status, ApiFailureKind.INVALID_INPUT,
                    "Requête refusée. Vérifiez la configuration et les champs saisis.", code)
                500, 502, 503, 504 -> ApiFailure(status, ApiFailureKind.UNAVAILABLE,
                    "Service temporairement indisponible. Réessayez plus tard.", code)
                else -> ApiFailure(status, ApiFailureKind.INVALID_RESPONSE,
                    "Réponse serveur inattendue. Réessayez plus tard.", code)
            }
        }
    }
}
