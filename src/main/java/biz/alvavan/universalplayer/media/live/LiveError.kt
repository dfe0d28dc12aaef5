/*
 * Reasons a live operation can fail, carried by LiveFailure.
 */
package biz.alvavan.universalplayer.media.live

enum class LiveError {
    PROVIDER,
    AUTHORIZATION,
    INVALID_RESPONSE,
    UNSUPPORTED,
    LIMIT,
    CANCELLED,
    ARCHIVE_UNAVAILABLE
}
