/*
 * Counts and sizes returned by SearchIndex.stats; ftsEnabled defaults to false.
 */
package biz.alvavan.universalplayer.media.search

data class SearchIndexStats(
    val rows: Long,
    val bytes: Long,
    val walBytes: Long,
    val ftsEnabled: Boolean = false,
)
