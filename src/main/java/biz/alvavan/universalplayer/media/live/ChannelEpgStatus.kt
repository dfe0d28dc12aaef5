/*
 * Load states for a channel's EPG; ChannelEpgState defaults to IDLE.
 */
package biz.alvavan.universalplayer.media.live

enum class ChannelEpgStatus {
    IDLE,
    LOADING,
    READY,
    EMPTY,
    ERROR
}
