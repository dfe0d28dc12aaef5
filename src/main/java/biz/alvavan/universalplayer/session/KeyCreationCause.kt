/*
 * Failure categories recorded as the initial and final causes in key creation reports.
 */
package biz.alvavan.universalplayer.session

enum class KeyCreationCause { ALIAS_PRESENT, SESSION_DATA_PRESENT, KEY_MISSING, KEY_PROFILE_INVALID, ACCESS_DENIED, INVALID_PARAMETERS, UNSUPPORTED_ALGORITHM, PROVIDER_FAILURE, CRYPTO_FAILURE, STORAGE_FAILURE, UNKNOWN }
