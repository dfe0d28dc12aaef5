/*
 * Documents from SearchIndex.search plus a flag for further results.
 */
package biz.alvavan.universalplayer.media.search

data class SearchPage(
    val documents: List<SearchDocument>,
    val hasMore: Boolean,
)
