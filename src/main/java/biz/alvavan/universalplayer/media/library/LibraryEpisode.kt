/*
 * Describes one episode within a season, where the numbers are nullable and metadata defaults to
 * LibraryMetadata().
 */
package biz.alvavan.universalplayer.media.library

data class LibraryEpisode(
    val id: String,
    val name: String,
    val seasonId: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val metadata: LibraryMetadata = LibraryMetadata(),
)
