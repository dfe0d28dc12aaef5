/*
 * Fixed set of notices for EPG playback; ordinal order follows declaration order.
 */
package biz.alvavan.universalplayer.media.live

enum class EpgPlaybackNotice {
    PREPARING,
    AUTHORIZATION,
    UNAVAILABLE,
    NETWORK,
    INVALID_RESPONSE
}
