/*
 * Declares the storage contract for a media library catalogue kept per source, covering
 * categories, paged item lists, details, seasons, episodes, private identity records and a search
 * projection. Callers first get a LibrarySource from prepareSource and pass it to every other read
 * and write. Category loads and page syncs hand out a token or a sync state, which later save and
 * commit calls use. Every write reports its outcome as a Boolean and takes the time as nowMillis
 * instead of reading a clock itself. The store is AutoCloseable, so close is part of its
 * lifecycle.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol

interface LibraryCatalogueStore : AutoCloseable {
    override fun close()
    fun clearMediaCache()
    fun mediaCacheStats(): LibraryMediaCacheStats
    fun removeAccess(accessId: Long)
    /**
     * Turns an access id, protocol and fingerprint into the source value that every other method
     * takes as its first argument.
     */
    fun prepareSource(accessId: Long, protocol: MediaProtocol, fingerprint: String): LibrarySource
    /**
     * Tells whether a given source still counts as current for the store.
     */
    fun isCurrent(source: LibrarySource): Boolean
    fun syncState(source: LibrarySource, category: LibraryCategory): LibrarySyncState?
    /**
     * The resume flag defaults to true, and the caller supplies the time as nowMillis.
     */
    fun beginSync(source: LibrarySource, category: LibraryCategory, resume: Boolean = true, nowMillis: Long): LibrarySyncState
    /**
     * Returns the stored result for one provider page number, or null; fetchedPages returns the
     * list of pages for the whole category.
     */
    fun fetchedPage(source: LibrarySource, category: LibraryCategory, providerPage: Int): LibraryFetchedPage?
    fun fetchedPages(source: LibrarySource, category: LibraryCategory): List<LibraryFetchedPage>
    fun categories(source: LibrarySource, kind: LibraryKind): List<LibraryCategory>
    /**
     * Returns null when no token is issued; otherwise the token's source, kind and generation
     * identify this load for the later saveCategories call.
     */
    fun beginCategorySync(source: LibrarySource, kind: LibraryKind): LibraryCategorySyncToken?
    fun saveCategories(
        token: LibraryCategorySyncToken,
        categories: List<LibraryCategory>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        nowMillis: Long
    ): Boolean
    /**
     * A null categoryId is the default here and counts the items of every category.
     */
    fun count(source: LibrarySource, kind: LibraryKind, categoryId: String? = null): Int
    /**
     * Reads a slice of the item list from offset, with limit defaulting to 100 items.
     */
    fun window(
        source: LibrarySource,
        kind: LibraryKind,
        categoryId: String,
        offset: Int = 0,
        limit: Int = 100
    ): LibraryWindow
    fun item(source: LibrarySource, kind: LibraryKind, categoryId: String, itemId: String): LibraryItem?
    fun positionOf(source: LibrarySource, kind: LibraryKind, categoryId: String, itemId: String): Int?
    fun commitPage(
        token: LibrarySyncToken,
        expectedPage: Int,
        items: List<LibraryItem>,
        nextPage: Int?,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        opaque: LibraryPrivateIdentity? = null,
        providerTotal: Long? = null,
        nowMillis: Long,
        providerMaxPageItems: Int? = null,
        providerPage: Int = expectedPage,
        rawItemCount: Int = items.size
    ): Boolean
    /**
     * Unlike commitPage, which needs a LibrarySyncToken and an expectedPage, this writes a
     * provider page addressed only by source, category and page number; rawItemCount defaults to
     * the number of items passed.
     */
    fun mergePage(
        source: LibrarySource,
        category: LibraryCategory,
        providerPage: Int,
        items: List<LibraryItem>,
        nextPage: Int?,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        providerTotal: Long? = null,
        providerMaxPageItems: Int? = null,
        rawItemCount: Int = items.size,
        nowMillis: Long
    ): Boolean
    fun details(source: LibrarySource, item: LibraryItem): LibraryDetails?
    fun saveDetails(
        source: LibrarySource,
        details: LibraryDetails,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        nowMillis: Long
    ): Boolean
    fun seasons(source: LibrarySource, series: LibraryItem): List<LibrarySeason>?
    fun saveSeasons(
        source: LibrarySource,
        series: LibraryItem,
        seasons: List<LibrarySeason>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        nowMillis: Long
    ): Boolean
    fun episodes(source: LibrarySource, series: LibraryItem, season: LibrarySeason): List<LibraryEpisode>?
    fun saveEpisodes(
        source: LibrarySource,
        series: LibraryItem,
        season: LibrarySeason,
        episodes: List<LibraryEpisode>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity> = emptyMap(),
        nowMillis: Long
    ): Boolean
    fun readPrivate(source: LibrarySource, key: LibraryPrivateRecordKey): LibraryPrivateIdentity?
    fun readPrivateBatch(source: LibrarySource, keys: List<LibraryPrivateRecordKey>): Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>
    /**
     * Single and batch writes of private identity records; most save methods also take such a map,
     * empty by default.
     */
    fun savePrivate(source: LibrarySource, key: LibraryPrivateRecordKey, identity: LibraryPrivateIdentity): Boolean
    fun savePrivateBatch(source: LibrarySource, records: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>): Boolean
    /**
     * The kind defaults to null and the result count to 100.
     */
    fun search(source: LibrarySource, query: String, kind: LibraryKind? = null, limit: Int = 100): List<LibraryItem>

    /**
     * Stores items found by a search. The default stores nothing and returns false.
     */
    fun saveSearchDiscovery(
        source: LibrarySource,
        items: List<LibraryItem>,
        privateRecords: Map<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
        nowMillis: Long
    ): Boolean = false

    /**
     * Returns a cursor-limited page of search projection rows. The default
     * returns no rows.
     */
    fun searchProjection(
        source: LibrarySource,
        kind: LibraryKind,
        afterCategoryId: String = "",
        afterItemId: String = "",
        limit: Int = 200
    ): List<LibraryItem> = emptyList()

    /**
     * Returns the stamp of the search projection for the kind, or null when
     * there is none. The default returns null.
     */
    fun searchProjectionStamp(source: LibrarySource, kind: LibraryKind): String? = null
}
