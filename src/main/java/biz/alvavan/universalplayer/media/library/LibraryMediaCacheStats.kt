/*
 * Counts cached library media per category, plus artworkBytes; every counter starts at zero.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryMediaCacheStats(
    val movies: Long = 0L,
    val series: Long = 0L,
    val episodes: Long = 0L,
    val stalkerPages: Long = 0L,
    val xtreamItems: Long = 0L,
    val artworkBytes: Long = 0L,
)
