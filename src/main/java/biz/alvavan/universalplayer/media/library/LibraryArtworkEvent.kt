/*
 * Names the artwork load outcomes that the metrics recorder counts.
 */
package biz.alvavan.universalplayer.media.library

enum class LibraryArtworkEvent {
    MEMORY_HIT, DISK_HIT, CACHE_MISS, FAILURE, RETRY, CANCELLED, DISK_WRITE_FAILURE
}
