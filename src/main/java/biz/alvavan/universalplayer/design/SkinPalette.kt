/*
 * Holds one skin's color ints as resolved by ServiceSkins, plus its corner radii, dark flag and
 * optional logo drawable id, which is null for NEUTRAL.
 */
package biz.alvavan.universalplayer.design

data class SkinPalette(
    val id: SkinId,
    val backgroundTop: Int,
    val backgroundBottom: Int,
    val surface: Int,
    val surfaceEnd: Int,
    val primary: Int,
    val primaryEnd: Int,
    val accent: Int,
    val text: Int,
    val muted: Int,
    val border: Int,
    val cardRadius: Float,
    val buttonRadius: Float,
    val dark: Boolean,
    val logoRes: Int?,
)
