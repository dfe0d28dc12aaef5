/*
 * Identifies a movie or episode for progress tracking and rejects invalid fields at construction
 * with IllegalArgumentException; the factories turn library ids into bare numeric ids.
 */
package biz.alvavan.universalplayer.media.progress

import biz.alvavan.universalplayer.media.library.LibraryEpisode
import biz.alvavan.universalplayer.media.library.LibraryItem

data class ProgressItem(
    val type: String,
    val id: String,
    val title: String = "",
    val categoryId: String = "",
    val seriesId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    init {
        require(type == "movie" || type == "episode")
        // Ids are 1 to 20 digits with no leading zero: "42" passes, "042" fails.
        require(id.matches(Regex("[1-9][0-9]{0,19}")))
        if (seriesId != null) require(seriesId.matches(Regex("[1-9][0-9]{0,19}")))
        // The factories cut titles to 512 with take, so there only control characters can fail.
        require(title.length <= 512 && title.none(Char::isISOControl))
        require(categoryId.length <= 191 && !categoryId.contains("://"))
    }

    /**
     * A movie with id 42 gives "movie:42".
     */
    val key: String get() = "$type:$id"

    // Content details are kept out of logs.
    override fun toString(): String = "ProgressItem(type=$type, content=[redacted])"

    companion object {
        fun movie(item: LibraryItem): ProgressItem = ProgressItem(
            type = "movie",
            id = item.id.removePrefix("movies:"),
            title = item.name.take(512),
            categoryId = item.categoryId.removePrefix("movies:"),
        )

        /**
         * Without a ":episode:" marker, substringAfterLast returns the whole id, which must still
         * pass the digit check.
         */
        fun episode(
            series: LibraryItem,
            episode: LibraryEpisode,
        ): ProgressItem = ProgressItem(
            type = "episode",
            id = episode.id.substringAfterLast(":episode:"),
            title = series.name.take(512),
            categoryId = series.categoryId.removePrefix("series:"),
            seriesId = series.id.removePrefix("series:"),
            seasonNumber = episode.seasonNumber,
            episodeNumber = episode.episodeNumber,
        )
    }
}
