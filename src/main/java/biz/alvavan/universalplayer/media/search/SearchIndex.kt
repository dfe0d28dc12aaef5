/*
 * Contract for a local search index scoped by SearchSource. prepare yields the source; a refresh
 * starts with beginRefresh, and its Long is passed to upsert and finishRefresh. search returns
 * paged results per kind under a cancellation token. Coverage, checkpoints and stats are read per
 * source, while invalidate takes only an access id.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation

interface SearchIndex {
    fun prepare(accessId: Long, protocol: MediaProtocol, fingerprint: String): SearchSource
    fun isCurrent(source: SearchSource): Boolean
    fun beginRefresh(source: SearchSource, kind: SearchKind): Long
    fun upsert(source: SearchSource, documents: List<SearchDocument>, refresh: Long? = null): Boolean
    /**
     * By default no checkpoint is kept: this always returns 0, and setCheckpoint reports success
     * without storing anything.
     */
    fun checkpoint(source: SearchSource, kind: SearchKind, key: String = "provider"): Long = 0L
    fun setCheckpoint(source: SearchSource, kind: SearchKind, offset: Long, key: String = "provider"): Boolean = true
    fun finishRefresh(
        source: SearchSource,
        kind: SearchKind,
        refresh: Long,
        coverage: SearchCoverage = SearchCoverage.COMPLETE,
    ): Boolean
    fun setCoverage(source: SearchSource, kind: SearchKind, status: SearchCoverage): Boolean
    fun search(
        source: SearchSource,
        kind: SearchKind,
        query: String,
        limit: Int = 20,
        offset: Int = 0,
        cancellation: LiveCancellation = LiveCancellation(),
    ): SearchPage
    fun coverage(source: SearchSource): Map<SearchKind, SearchCoverage>
    fun stats(source: SearchSource): SearchIndexStats
    fun invalidate(accessId: Long)
    fun clear(): Unit = throw UnsupportedOperationException("Search index clearing is not implemented")
    fun close()
}
