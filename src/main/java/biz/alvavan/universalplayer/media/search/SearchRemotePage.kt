/*
 * A page of documents with an optional next page number and an optional total.
 */
package biz.alvavan.universalplayer.media.search

data class SearchRemotePage(
    val documents: List<SearchDocument>,
    val nextPage: Int?,
    val total: Int? = null,
)
