/*
 * Defines what a search source's backend supplies: seed fills a SearchIndex and calls changed on
 * updates, while remote fetches one page of one kind.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.media.library.LibraryStorageFailure
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveChannel
import biz.alvavan.universalplayer.media.live.LiveFailure

internal interface SearchBackend {
    val nativeKinds: Set<SearchKind>
    /**
     * Defaults to false, so an implementation must opt in to background indexing.
     */
    val backgroundIndexingSupported: Boolean get() = false
    fun seed(index: SearchIndex, source: SearchSource, cancellation: LiveCancellation, changed: () -> Unit)
    @Throws(LibraryStorageFailure::class, LiveFailure::class)
    fun remote(kind: SearchKind, query: String, page: Int, cancellation: LiveCancellation): SearchRemotePage
    /**
     * Both this and close do nothing by default, so implementations override only what they use.
     */
    fun persistLiveArtwork(source: SearchSource, channels: List<LiveChannel>, cancellation: LiveCancellation) = Unit
    fun close() = Unit
}
