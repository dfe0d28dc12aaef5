/*
 * Builds a short, display-ready diagnostic for a failed favorites call, recording endpoint, kind,
 * error class, HTTP status and a whitelisted server error code. The companion factories turn an
 * HTTP response, a thrown exception or a local failure into one instance. Each factory pre-filters
 * status and code, so the init checks never throw for them. displayLine renders the result as a
 * single text line.
 */
package biz.alvavan.universalplayer.media.favorites

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.ApiFailureKind
import biz.alvavan.universalplayer.api.MemberHttpResponse
import biz.alvavan.universalplayer.session.SessionOperationCancelled
import org.json.JSONObject
import org.json.JSONTokener

data class FavoriteDiagnostic(
    val endpoint: FavoriteEndpoint,
    val kind: FavoriteKind?,
    val errorKind: FavoriteErrorKind,
    val httpStatus: Int? = null,
    val errorCode: String? = null,
) {
    /**
     * Rejects statuses outside 100..599 and any code not in safeCodes, so only listed codes can be
     * shown.
     */
    init {
        require(httpStatus == null || httpStatus in 100..599)
        require(errorCode == null || errorCode in safeCodes)
    }

    /**
     * Missing parts print as "-"; e.g. local(LOCAL_STORAGE) renders "DEBUG local/- · HTTP - ·
     * local_storage".
     */
    fun displayLine(): String =
        "DEBUG ${endpoint.wire}/${kind?.wire ?: "-"} · HTTP ${httpStatus ?: "-"} · ${errorKind.wire}" +
            (errorCode?.let { " · $it" } ?: "")

    companion object {
        private val safeCodes = setOf("invalid_credentials", "invalid_access", "invalid_session", "access_expired", "invalid_refresh", "session_revoked", "device_revoked", "session_expired", "account_inactive", "credentials_changed", "refresh_expired", "account_blocked", "refresh_reuse_detected", "invalid_recovery_key", "rate_limited", "authorization_unavailable", "https_required", "url_parameters_forbidden", "method_not_allowed", "invalid_input", "invalid_json", "request_too_large", "unsupported_media_type", "favorites_unavailable", "access_not_found", "unsupported_protocol", "unsupported_item_type", "invalid_cursor", "invalid_item_type", "invalid_content_id", "invalid_metadata", "invalid_provider_type", "favorites_scope_changed", "operation_conflict", "favorites_limit", "favorites_snapshot_changed", "favorites_rate_limited", "content_identity_conflict", "favorites_account_unavailable", "content_not_authorized")
        internal fun response(endpoint: FavoriteEndpoint, kind: FavoriteKind, response: MemberHttpResponse): FavoriteDiagnostic {
            // The body counts as valid JSON only if a single value spans it fully; a string value must be quoted.
            val parsed = runCatching {
                val tokener = JSONTokener(response.body)
                val value = tokener.nextValue()
                value to (tokener.nextClean() == '\u0000' && (value !is String || response.body.trimStart().startsWith('"')))
            }.getOrDefault(null to false)
            val envelope = parsed.first as? JSONObject
            // A code is read only from a valid object whose keys are exactly success and error,
            // with success false; e.g. {"success":false,"error":"rate_limited"} yields
            // rate_limited.
            val code = if (parsed.second && envelope != null && envelope.opt("success") == false &&
                envelope.keys().asSequence().toSet() == setOf("success", "error")
            ) envelope.opt("error") as? String else null
            // A non-200 status wins over any body problem; a 200 with a valid body still counts as
            // ENVELOPE_SCHEMA.
            val errorKind =
                if (response.statusCode != 200) FavoriteErrorKind.HTTP else if (!parsed.second) FavoriteErrorKind.INVALID_JSON else FavoriteErrorKind.ENVELOPE_SCHEMA
            // Out-of-range statuses and unlisted codes become null here instead of failing init.
            return FavoriteDiagnostic(endpoint, kind, errorKind, response.statusCode?.takeIf { it in 100..599 }, code?.takeIf { it in safeCodes })
        }

        internal fun withoutResponse(endpoint: FavoriteEndpoint, kind: FavoriteKind, failure: Exception): FavoriteDiagnostic {
            val errorKind =
                when {
                    // Cancellation is checked before the ApiFailure kinds; any other exception
                    // becomes TRANSPORT_UNKNOWN.
                    failure is SessionOperationCancelled -> FavoriteErrorKind.SESSION_CHANGED

                    failure is ApiFailure &&
                        failure.kind == ApiFailureKind.AUTHENTICATION ->
                        FavoriteErrorKind.AUTHENTICATION

                    failure is ApiFailure &&
                        failure.kind == ApiFailureKind.INVALID_RESPONSE ->
                        FavoriteErrorKind.RESPONSE_INVALID
                    else -> FavoriteErrorKind.TRANSPORT_UNKNOWN
                }
            // Status and authCode come only from an ApiFailure and are filtered the same way as in
            // response.
            return FavoriteDiagnostic(
                endpoint,
                kind,
                errorKind,
                (failure as? ApiFailure)?.status?.takeIf { it in 100..599 },
                (failure as? ApiFailure)?.authCode?.takeIf { it in safeCodes },
            )
        }

        // Uses the LOCAL endpoint with no kind, status or code.
        internal fun local(errorKind: FavoriteErrorKind) =
            FavoriteDiagnostic(FavoriteEndpoint.LOCAL, null, errorKind)
    }
}
