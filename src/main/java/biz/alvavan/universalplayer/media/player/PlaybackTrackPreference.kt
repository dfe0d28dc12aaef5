/*
 * Holds preferred audio and text languages plus text track mode.
 */
package biz.alvavan.universalplayer.media.player

data class PlaybackTrackPreference(
    val audioLanguage: String? = null,
    val textLanguage: String? = null,
    val textMode: PlaybackTextMode = PlaybackTextMode.AUTO,
)
