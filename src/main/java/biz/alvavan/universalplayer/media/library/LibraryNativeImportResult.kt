/*
 * Summary of a category import: record and batch counts, request and parse time, timings.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryNativeImportResult(
    val records: Int,
    val batches: Int,
    val requestMillis: Long,
    val parseMillis: Long,
    val timings: LibraryNativeTimings = LibraryNativeTimings(),
)
