/*
 * Categories that the ApiFailure factories sort errors into.
 */
package biz.alvavan.universalplayer.api

enum class ApiFailureKind {
    INVALID_INPUT,
    AUTHENTICATION,
    ACCESS_NOT_FOUND,
    CONFIGURATION,
    UNAVAILABLE,
    RATE_LIMITED,
    TRANSPORT,
    INVALID_RESPONSE
}
