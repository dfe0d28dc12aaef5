/*
 * Immutable snapshot of a search: query, enabled and expandable kinds, found documents with
 * per-kind coverage, and separate loading, failure and offline flags for local, provider and index
 * work.
 */
package biz.alvavan.universalplayer.media.search

data class SearchState(
    val query: String = "",
    val enabled: Set<SearchKind> = emptySet(),
    val documents: List<SearchDocument> = emptyList(),
    val more: Set<SearchKind> = emptySet(),
    val coverage: Map<SearchKind, SearchCoverage> = emptyMap(),
    val localLoading: Boolean = false,
    val providerLoading: Boolean = false,
    val indexing: Boolean = false,
    val localFailed: Boolean = false,
    val providerFailed: Boolean = false,
    val indexFailed: Boolean = false,
    val offline: Boolean = false,
)
