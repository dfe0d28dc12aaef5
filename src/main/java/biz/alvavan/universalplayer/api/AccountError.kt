/*
 * Failure categories carried in AccountFailure.kind, so callers can branch on the cause.
 */
package biz.alvavan.universalplayer.api

enum class AccountError {
    INVALID_INPUT,
    ACCOUNT_EXISTS,
    UNAVAILABLE,
    RATE_LIMITED,
    NETWORK,
    INVALID_RESPONSE,
}
