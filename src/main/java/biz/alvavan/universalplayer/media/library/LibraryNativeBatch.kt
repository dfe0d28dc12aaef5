/*
 * One chunk of imported items with its position, optional total, end flag and timings.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryNativeBatch(
    val items: List<LibraryItem>,
    val batchIndex: Int,
    val totalItems: Int?,
    val complete: Boolean,
    val timings: LibraryNativeTimings = LibraryNativeTimings(),
)
