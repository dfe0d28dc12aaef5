/*
 * Maps each SkinId to a MediaPalette of resolved colour ints plus an optional logo drawable. The
 * public overload passes Context.getColor as the resolver, and the internal overload accepts any
 * (Int) -> Int, so the mapping can run with any resolver function. Every skin fills the same eight
 * colour slots from its own resource set. The when is an expression with no else branch, so adding
 * a SkinId constant will not compile until a branch is written for it.
 */
package biz.alvavan.universalplayer.media.design

import android.content.Context
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.design.SkinId

internal object MediaSkins {
    /**
     * Every call resolves all eight colours again, because nothing is cached here.
     */
    fun palette(context: Context, skinId: SkinId): MediaPalette =
        palette(skinId, context::getColor)

    /**
     * color receives a colour resource id and must return the colour int. It is called once per
     * slot, eight times per palette.
     */
    internal fun palette(
        skinId: SkinId,
        color: (Int) -> Int,
    ): MediaPalette =
        when (skinId) {
            // Only this skin leaves logoRes null, so anything that shows the logo must cope with
            // its absence.
            SkinId.NEUTRAL ->
                MediaPalette(
                    background = color(R.color.media_neutral_background),
                    surface = color(R.color.media_neutral_surface),
                    surfaceRaised = color(R.color.media_neutral_surface_raised),
                    accent = color(R.color.media_neutral_accent),
                    text = color(R.color.media_neutral_text),
                    muted = color(R.color.media_neutral_muted),
                    selection = color(R.color.media_neutral_selection),
                    border = color(R.color.media_neutral_border),
                    logoRes = null,
                )

            SkinId.DIABLO ->
                MediaPalette(
                    background = color(R.color.media_diablo_background),
                    surface = color(R.color.media_diablo_surface),
                    surfaceRaised = color(R.color.media_diablo_surface_raised),
                    accent = color(R.color.media_diablo_accent),
                    text = color(R.color.media_diablo_text),
                    muted = color(R.color.media_diablo_muted),
                    selection = color(R.color.media_diablo_selection),
                    border = color(R.color.media_diablo_border),
                    logoRes = R.drawable.logo_diablo,
                )

            SkinId.IPGUYS ->
                MediaPalette(
                    background = color(R.color.media_ipguys_background),
                    surface = color(R.color.media_ipguys_surface),
                    surfaceRaised = color(R.color.media_ipguys_surface_raised),
                    accent = color(R.color.media_ipguys_accent),
                    text = color(R.color.media_ipguys_text),
                    muted = color(R.color.media_ipguys_muted),
                    selection = color(R.color.media_ipguys_selection),
                    border = color(R.color.media_ipguys_border),
                    logoRes = R.drawable.logo_ipguys,
                )

            // This skin's resources use the shorter mtb prefix rather than the full skin name.
            SkinId.MTB_ULTIMATE ->
                MediaPalette(
                    background = color(R.color.media_mtb_background),
                    surface = color(R.color.media_mtb_surface),
                    surfaceRaised = color(R.color.media_mtb_surface_raised),
                    accent = color(R.color.media_mtb_accent),
                    text = color(R.color.media_mtb_text),
                    muted = color(R.color.media_mtb_muted),
                    selection = color(R.color.media_mtb_selection),
                    border = color(R.color.media_mtb_border),
                    logoRes = R.drawable.logo_mtb_ult,
                )
        }
}
