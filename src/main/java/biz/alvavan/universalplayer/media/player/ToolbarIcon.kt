/*
 * Names the toolbar shapes ToolbarDrawable draws, including filled and locked variants.
 */
package biz.alvavan.universalplayer.media.player

internal enum class ToolbarIcon { STAR, STAR_FILLED, AUDIO, CAPTIONS, LOCKED, UNLOCKED }
