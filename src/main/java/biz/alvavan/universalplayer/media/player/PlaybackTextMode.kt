/*
 * Subtitle preference: automatic selection, a chosen language, or subtitles off.
 */
package biz.alvavan.universalplayer.media.player

enum class PlaybackTextMode { AUTO, LANGUAGE, OFF }
