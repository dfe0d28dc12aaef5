/*
 * Optional descriptive details for a library item; each field defaults to null, so any subset can
 * be set.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryMetadata(
    val plot: String? = null,
    val year: String? = null,
    val durationSeconds: Long? = null,
    val rating: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val artworkKey: String? = null,
)
