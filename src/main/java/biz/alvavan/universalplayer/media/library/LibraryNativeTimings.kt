/*
 * Millisecond breakdown of an import's stages plus response size in bytes; every value defaults to
 * zero.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryNativeTimings(
    val httpHeaderMillis: Long = 0L,
    val bodyReadMillis: Long = 0L,
    val decodeMillis: Long = 0L,
    val jsonMillis: Long = 0L,
    val framingMillis: Long = 0L,
    val modelMillis: Long = 0L,
    val responseBytes: Long = 0L,
)
