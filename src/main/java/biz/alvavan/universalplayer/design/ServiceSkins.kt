/*
 * Maps a service key string to a skin and builds that skin's resolved palette. forServiceKey picks
 * the SkinId, and the public palette resolves its colors through Context.getColor. It does this by
 * passing a lambda to the internal palette, which takes any resource-id-to-color function, so
 * palettes can be built without a Context. Nothing is cached: each call resolves every color
 * again.
 */
package biz.alvavan.universalplayer.design

import android.content.Context
import biz.alvavan.universalplayer.R

object ServiceSkins {
    /**
     * Matching is exact and case-sensitive, so "Diablo", an empty key or any unknown key all give
     * NEUTRAL.
     */
    fun forServiceKey(key: String): SkinId = when (key) {
        "diablo" -> SkinId.DIABLO
        "ipguys" -> SkinId.IPGUYS
        "mtb_ultimate" -> SkinId.MTB_ULTIMATE
        else -> SkinId.NEUTRAL
    }

    fun palette(context: Context, id: SkinId): SkinPalette =
        palette(id) { resource -> context.getColor(resource) }

    /**
     * Each branch passes ten color resource ids through color in the constructor's order:
     * background top and bottom, surface pair, primary pair, accent, text, muted, border. The four
     * trailing values are cardRadius, buttonRadius, dark and logoRes.
     */
    internal fun palette(id: SkinId, color: (Int) -> Int): SkinPalette = when (id) {
        // NEUTRAL is the only skin with no logo, so its logoRes is null and callers must handle
        // that.
        SkinId.NEUTRAL -> SkinPalette(
            id, color(R.color.design_neutral_background_top), color(R.color.design_neutral_background_bottom),
            color(R.color.design_neutral_surface), color(R.color.design_neutral_surface_end),
            color(R.color.design_neutral_primary), color(R.color.design_neutral_primary_end),
            color(R.color.design_neutral_accent), color(R.color.design_neutral_text),
            color(R.color.design_neutral_muted), color(R.color.design_neutral_border),
            26f, 18f, false, null,
        )
        // DIABLO is the only skin whose dark flag is true.
        SkinId.DIABLO -> SkinPalette(
            id, color(R.color.design_diablo_background_top), color(R.color.design_diablo_background_bottom),
            color(R.color.design_diablo_surface), color(R.color.design_diablo_surface_end),
            color(R.color.design_diablo_primary), color(R.color.design_diablo_primary_end),
            color(R.color.design_diablo_accent), color(R.color.design_diablo_text),
            color(R.color.design_diablo_muted), color(R.color.design_diablo_border),
            18f, 12f, true, R.drawable.logo_diablo,
        )
        SkinId.IPGUYS -> SkinPalette(
            id, color(R.color.design_ipguys_background_top), color(R.color.design_ipguys_background_bottom),
            color(R.color.design_ipguys_surface), color(R.color.design_ipguys_surface_end),
            color(R.color.design_ipguys_primary), color(R.color.design_ipguys_primary_end),
            color(R.color.design_ipguys_accent), color(R.color.design_ipguys_text),
            color(R.color.design_ipguys_muted), color(R.color.design_ipguys_border),
            18f, 14f, false, R.drawable.logo_ipguys,
        )
        // MTB_ULTIMATE keeps the large card radius of 26f but sets buttonRadius to 999f, far above
        // the 12f–18f used by the other skins.
        SkinId.MTB_ULTIMATE -> SkinPalette(
            id, color(R.color.design_mtb_ultimate_background_top), color(R.color.design_mtb_ultimate_background_bottom),
            color(R.color.design_mtb_ultimate_surface), color(R.color.design_mtb_ultimate_surface_end),
            color(R.color.design_mtb_ultimate_primary), color(R.color.design_mtb_ultimate_primary_end),
            color(R.color.design_mtb_ultimate_accent), color(R.color.design_mtb_ultimate_text),
            color(R.color.design_mtb_ultimate_muted), color(R.color.design_mtb_ultimate_border),
            26f, 999f, false, R.drawable.logo_mtb_ult,
        )
    }
}
