/*
 * Playback states that MediaScreenController reports through reportPlayerState and exposes as
 * playbackStatus.
 */
package biz.alvavan.universalplayer.media.design

internal enum class MediaPlaybackStatus { IDLE, LOADING, PLAYING, ERROR, ENDED }
