/*
 * Chooses the header title from the library kind and takes the logo straight from the palette;
 * every kind other than MOVIES gets the series title.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.design.MediaPalette

/** Title and optional logo resources for a library header. */
internal data class LibraryHeaderPresentation(
    val titleRes: Int,
    val logoRes: Int?,
) {
    companion object {
        fun forLibrary(kind: LibraryKind, palette: MediaPalette) =
            LibraryHeaderPresentation(
                titleRes = if (kind == LibraryKind.MOVIES) R.string.media_movies else R.string.media_series,
                logoRes = palette.logoRes,
            )
    }
}
