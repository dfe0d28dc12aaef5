/*
 * Summary of a category import: record and batch counts, request and parse time, timings.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryNativeImportResult(
    val records: Int,
    val batches: Int,
    val httpMilliseconds: Long,
    val parseMilliseconds: Long,
    val telemetry: LibraryNativeTimings = LibraryNativeTimings(),
)
