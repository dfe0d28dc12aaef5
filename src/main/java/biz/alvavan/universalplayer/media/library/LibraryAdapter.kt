/*
 * Defines what each provider backend supplies for library browsing. Every call takes a
 * cancellation handle: categories by kind lead to paged items, and series items lead to seasons
 * and then episodes. Movies and episodes resolve to a playback source, and close() releases the
 * adapter.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.PlaybackSource

interface LibraryAdapter {
    fun loadCategories(kind: LibraryKind, cancellation: LiveCancellation): List<LibraryCategory>
    @Throws(LiveFailure::class)
    fun loadPage(category: LibraryCategory, page: Int, cancellation: LiveCancellation): LibraryPage
    fun loadDetails(item: LibraryItem, cancellation: LiveCancellation): LibraryDetails
    fun loadSeasons(series: LibraryItem, cancellation: LiveCancellation): List<LibrarySeason>
    @Throws(LiveFailure::class)
    fun loadEpisodes(
        series: LibraryItem,
        season: LibrarySeason,
        cancellation: LiveCancellation,
    ): List<LibraryEpisode>
    /**
     * By default there is no artwork source, so every key yields null.
     */
    fun loadArtwork(key: String, cancellation: LiveCancellation): ByteArray? = null
    fun resolvePlayback(movie: LibraryItem, cancellation: LiveCancellation): PlaybackSource
    @Throws(LiveFailure::class)
    fun resolvePlayback(
        episode: LibraryEpisode,
        cancellation: LiveCancellation,
    ): PlaybackSource
    /**
     * By default every item is treated as still available.
     */
    fun hasItem(item: LibraryItem): Boolean = true
    fun metrics(): LibraryProviderMetrics = LibraryProviderMetrics()
    fun close()
}
