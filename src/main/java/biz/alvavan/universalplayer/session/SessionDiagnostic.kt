/*
 * Turns an exception into one diagnostic code. Storage failures keep the code they carry, and
 * cancellation becomes SESSION_CHANGED. API failures are classified by HTTP status first and by
 * failure kind only when no status is present. Any other exception is LOGIN_UNKNOWN.
 */
package biz.alvavan.universalplayer.session

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.ApiFailureKind

enum class SessionDiagnostic {
    SESSION_CHANGED,
    KEY_OPEN,
    KEY_LOOKUP,
    KEY_CREATE,
    CIPHER_INIT,
    CIPHER_FINAL,
    BLOB_READ,
    BLOB_WRITE,
    BLOB_SYNC,
    BLOB_COMMIT,
    BLOB_VERIFY,
    LOGOUT_MARKER,
    STORAGE_UNKNOWN,
    STORAGE_CONFLICT,
    NETWORK,
    RESPONSE_DECODE,
    SERVER_401,
    SERVER_403,
    SERVER_429,
    SERVER_5XX,
    SERVER_OTHER,
    INPUT_INVALID,
    LOGIN_UNKNOWN,
    SESSION_OK;

    companion object {
        fun from(failure: Exception): SessionDiagnostic =
            when (failure) {
                is SessionStorageFailure -> failure.diagnostic
                is SessionOperationCancelled -> SESSION_CHANGED
                is ApiFailure ->
                    when {
                        // Any non-null status wins over the kind. For example, 502 gives
                        // SERVER_5XX, and 404 falls through to SERVER_OTHER.
                        failure.status == 401 -> SERVER_401
                        failure.status == 403 -> SERVER_403
                        failure.status == 429 -> SERVER_429
                        failure.status in 500..599 -> SERVER_5XX
                        failure.status != null -> SERVER_OTHER
                        // Reached only when status is null.
                        failure.kind == ApiFailureKind.TRANSPORT -> NETWORK
                        failure.kind == ApiFailureKind.INVALID_RESPONSE -> RESPONSE_DECODE
                        failure.kind == ApiFailureKind.INVALID_INPUT -> INPUT_INVALID
                        else -> LOGIN_UNKNOWN
                    }
                else -> LOGIN_UNKNOWN
            }
    }
}
