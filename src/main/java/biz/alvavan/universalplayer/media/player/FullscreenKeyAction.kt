/*
 * Lists the actions a key press can trigger during fullscreen playback.
 */
package biz.alvavan.universalplayer.media.player

internal enum class FullscreenKeyAction {
    PREVIOUS_CHANNEL,
    NEXT_CHANNEL,
    TRACKS,
}
