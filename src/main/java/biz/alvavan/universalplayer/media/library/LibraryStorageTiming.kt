/*
 * Holds item counts and millisecond timings measured for one library storage pass.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryStorageTiming(
    val itemCount: Int,
    val privateRecordCount: Int,
    val encryptionMillis: Double,
    val lockWaitMillis: Double,
    val transactionMillis: Double,
    val totalMillis: Double,
)
