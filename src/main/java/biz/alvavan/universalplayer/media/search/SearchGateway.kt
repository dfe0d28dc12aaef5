/*
 * The SearchBackend of one provider connection. Xtream seeds the index from the whole catalogue
 * through XtreamSearchFeed, Stalker answers remote search pages through StalkerLibraryAdapter.searchPage, and
 * live artwork identities are kept by artwork key so that search results can load their posters.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.media.library.LibraryArtworkTask
import biz.alvavan.universalplayer.media.library.LibraryKind
import biz.alvavan.universalplayer.media.library.LibraryPage
import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveChannel
import biz.alvavan.universalplayer.media.live.LiveSearchArtwork
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig

internal class SearchGateway(
    xtream: XtreamConfig?,
    // StalkerLibraryAdapter.searchPage for a Stalker portal.
    private val searchPage: ((LibraryKind, String, Int, LiveCancellation) -> LibraryPage)?,
    private val liveArtwork: LiveSearchArtwork?,
    val artworkNamespace: String,
    // LibraryController.searchArtwork: runs the load off the main thread and hands its bytes back on it.
    private val loader: (load: (LiveCancellation) -> ByteArray?, ready: (ByteArray?) -> Unit) -> LibraryArtworkTask,
    http: ProviderHttp = UrlConnectionProviderHttp(),
    private val clock: () -> Long = SearchGatewayClock,
) : SearchBackend {
    /**
     * Only an Xtream config gives a feed. Without one, seeding does nothing and background
     * indexing is reported as unsupported.
     */
    private val feed = xtream?.let { XtreamSearchFeed(it, http, SearchGatewayArtworkPersister(this)) }
    // Access-ordered, so the least recently used identity is dropped first.
    private val identities = LinkedHashMap<String, LibraryPrivateIdentity>(16, 0.75f, true)

    /**
     * Native remote search covers only movies and series, and only when a search page function is
     * given.
     */
    override val nativeKinds: Set<SearchKind> =
        if (searchPage != null) setOf(SearchKind.MOVIES, SearchKind.SERIES) else emptySet()
    override val backgroundIndexingSupported: Boolean get() = feed != null

    override fun seed(index: SearchIndex, source: SearchSource, cancellation: LiveCancellation, changed: () -> Unit) {
        val catalogue = feed ?: return
        for (kind in SearchKind.entries) {
            // A kind already seeded for this source is not downloaded again.
            if (index.coverage(source)[kind] == SearchCoverage.COMPLETE) continue
            cancellation.throwIfCancelled()
            // A non-positive refresh id counts as a storage failure, raised before anything is
            // downloaded.
            val refresh = index.beginRefresh(source, kind)
            if (refresh <= 0L) throw SearchStorageFailure()
            val count = try {
                catalogue.importCatalogue(kind, cancellation) { batch ->
                    if (!index.upsert(source, batch, refresh)) throw SearchStorageFailure()
                    changed()
                }
            } catch (failure: Exception) {
                // Storing FAILED coverage is best effort. An error from it is swallowed so the
                // original failure is the one thrown.
                runCatching { index.setCoverage(source, kind, SearchCoverage.FAILED) }
                throw failure
            }
            // The imported count is stored as the checkpoint before the refresh is finished.
            // Without a successful finish the kind is not treated as done.
            index.setCheckpoint(source, kind, count)
            if (!index.finishRefresh(source, kind, refresh)) throw SearchStorageFailure()
            // Once the provider's own live list is in, projected channels are no longer indexed.
            if (kind == SearchKind.LIVE) index.setCheckpoint(source, kind, clock(), "provider_finished_ms")
            // changed runs after every stored batch and once more for each finished kind.
            changed()
        }
    }

    override fun remote(kind: SearchKind, query: String, page: Int, cancellation: LiveCancellation): SearchRemotePage {
        val portal = searchPage ?: return SearchRemotePage(emptyList(), null)
        // This requires a LibraryKind with the same name. A SearchKind without one makes valueOf
        // throw IllegalArgumentException.
        val result = portal(LibraryKind.valueOf(kind.name), query, page, cancellation)
        return SearchRemotePage(
            result.items.map { SearchDocument(kind, it.id, it.categoryId, it.name, it.metadata.year, it.metadata.artworkKey) },
            result.nextPage,
            result.totalItems,
        )
    }

    override fun persistLiveArtwork(source: SearchSource, channels: List<LiveChannel>, cancellation: LiveCancellation) {
        val artwork = liveArtwork ?: return
        // A channel with no key, or whose identity can't be captured, is skipped. For a key that
        // appears twice, toMap keeps the later identity.
        persistArtwork(channels.mapNotNull { channel ->
            cancellation.throwIfCancelled()
            val key = channel.artworkKey ?: artwork.searchArtworkKey(channel.id, channel.categoryId)
            key?.let { artwork.captureSearchArtwork(it) }?.let { key to it }
        }.toMap())
    }

    fun persistArtwork(artwork: Map<String, LibraryPrivateIdentity>) = synchronized(identities) {
        identities.putAll(artwork)
        // putAll on an existing key also counts as an access. Eviction removes the least recently
        // used keys until 40,000 remain, so 40,003 entries lose three.
        while (identities.size > MAX_IDENTITIES) identities.remove(identities.keys.first())
    }

    fun artwork(document: SearchDocument, sink: (ByteArray?) -> Unit): LibraryArtworkTask {
        val artwork = liveArtwork
        val key = document.artworkKey ?: artwork?.searchArtworkKey(document.providerId, document.categoryId)
        // With no live artwork or no key, the sink gets null at once and a no-op task is returned.
        if (artwork == null || key == null) {
            sink(null)
            return LibraryArtworkTask {}
        }
        // The lookup counts as an access and keeps the key from eviction. The identity may be null
        // if it was never stored or was dropped; it is still passed to the load.
        val identity = synchronized(identities) { identities[key] }
        return loader({ cancellation -> artwork.loadSearchArtwork(key, identity, cancellation) }, sink)
    }

    override fun close() {
        // Only the feed holds something to close.
        feed?.close()
    }

    private companion object {
        const val MAX_IDENTITIES = 40_000
    }
}
