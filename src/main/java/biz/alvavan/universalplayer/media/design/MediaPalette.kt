/*
 * Theme values for the media screen, each held as an Int; only logoRes may be null.
 */
package biz.alvavan.universalplayer.media.design

internal data class MediaPalette(
    val background: Int,
    val surface: Int,
    val surfaceRaised: Int,
    val accent: Int,
    val selection: Int,
    val text: Int,
    val muted: Int,
    val border: Int,
    val logoRes: Int?
)
