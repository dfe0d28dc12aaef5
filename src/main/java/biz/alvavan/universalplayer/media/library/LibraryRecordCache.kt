/*
 * Saves and restores the private identities a restorable adapter attaches to categories, items,
 * seasons, episodes and artwork. Capture methods build ordered maps from record keys to identities
 * for the store to persist. Restore methods first check whether the adapter can still capture an
 * identity from the object; if not, they read the saved record and pass it to the adapter. A
 * missing record raises LibraryStorageFailure. With an adapter that is not restorable, captures
 * return empty maps and most restores hand back their input unchanged.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveFailure

/** Captures and restores private identity records of a library source through a restorable adapter. */
class LibraryRecordCache(
    val store: LibraryCatalogueStore,
    val source: LibrarySource,
    val adapter: LibraryAdapter,
) {
    /**
     * The adapter is a val, so this cast yields the same result on every access.
     */
    private val restorable: LibraryRestorableAdapter? get() = adapter as? LibraryRestorableAdapter

    fun categoryRecords(categories: List<LibraryCategory>): LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity> {
        val adapter = restorable ?: return LinkedHashMap()
        // Insertion order follows the input list, and two categories with the same key keep only
        // the last identity.
        return categories.associateTo(LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity>()) { category ->
            categoryKey(category) to adapter.captureCategory(category)
        }
    }

    fun itemRecords(items: List<LibraryItem>): LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity> {
        val captured = LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity>()
        val adapter = restorable ?: return captured
        items.forEach { item ->
            captured[itemKey(item)] = adapter.captureItem(item)
            // Artwork identities go into the same map as item identities, so items sharing one
            // artwork key leave a single artwork entry.
            artwork(item.metadata, captured)
        }
        return captured
    }

    @Throws(LibraryStorageFailure::class)
    fun restoreCategory(category: LibraryCategory): LibraryCategory {
        val adapter = restorable ?: return category
        // runCatching treats any exception as a failed capture; only then is the stored identity
        // needed.
        if (runCatching { adapter.captureCategory(category) }.isSuccess) return category
        val identity = store.readPrivate(source, categoryKey(category)) ?: throw LibraryStorageFailure()
        // A null from the adapter means the category is kept as given.
        return adapter.restoreCategory(category, identity) ?: category
    }

    fun restoreItem(item: LibraryItem): LibraryItem {
        val adapter = restorable
        // Without a restorable adapter the store is still read, so an item whose category is
        // absent from the store still throws below.
        if (adapter != null && runCatching { adapter.captureItem(item) }.isSuccess) return item
        // A record saved under the SEARCH_ITEM type is tried first; when found, the item is
        // restored without the category lookup below.
        val identity =
            store.readPrivate(source, itemKey(item).copy(type = LibraryRecordType.SEARCH_ITEM))
        if (identity != null) {
            val restorableAdapter = restorable ?: return item
            val details = store.details(source, item)
            return restorableAdapter.restoreItem(item, identity, details?.metadata) ?: item
        }
        // The restored category is discarded. This step only requires that the item's category
        // exists in the store and can itself be restored; otherwise it throws.
        store.categories(source, item.kind).firstOrNull { it.id == item.categoryId }
            ?.let(::restoreCategory)
            ?: throw LibraryStorageFailure()
        val restorableAdapter = restorable ?: return item
        val recovered = store.readPrivate(source, itemKey(item)) ?: throw LibraryStorageFailure()
        // Details may be absent, in which case the adapter receives null metadata.
        val details = store.details(source, item)
        return restorableAdapter.restoreItem(item, recovered, details?.metadata) ?: item
    }

    fun itemKey(item: LibraryItem): LibraryPrivateRecordKey =
        LibraryPrivateRecordKey(LibraryRecordType.ITEM, item.kind, item.categoryId, item.id)

    fun seasonKey(item: LibraryItem, season: LibrarySeason): LibraryPrivateRecordKey =
        LibraryPrivateRecordKey(LibraryRecordType.SEASON, item.kind, item.categoryId, item.id, season.id)

    fun episodeKey(
        item: LibraryItem,
        season: LibrarySeason,
        episode: LibraryEpisode,
    ): LibraryPrivateRecordKey =
        LibraryPrivateRecordKey(
            LibraryRecordType.EPISODE,
            item.kind,
            item.categoryId,
            item.id,
            season.id,
            episode.id,
        )

    @Throws(LibraryStorageFailure::class, LiveFailure::class)
    fun restoreSeasons(item: LibraryItem, seasons: List<LibrarySeason>): List<LibrarySeason> {
        val adapter = restorable ?: return seasons
        val identities =
            readRecords(seasons.map { season -> seasonKey(item, season) })
        // Every season must have a stored record; one missing key fails the whole list before the
        // adapter sees any pair.
        val restored =
            seasons.map { season ->
                season to (identities[seasonKey(item, season)] ?: throw LibraryStorageFailure())
            }
        // A null result from the adapter keeps the original seasons.
        return adapter.restoreSeasons(item, restored) ?: seasons
    }

    @Throws(LibraryStorageFailure::class)
    fun restoreEpisodes(
        item: LibraryItem,
        season: LibrarySeason,
        episodes: List<LibraryEpisode>,
    ): List<LibraryEpisode> {
        val adapter = restorable ?: return episodes
        val identities =
            readRecords(episodes.map { episode -> episodeKey(item, season, episode) })
        // As with seasons, a single missing episode record throws LibraryStorageFailure.
        val restored =
            episodes.map { episode ->
                episode to (identities[episodeKey(item, season, episode)] ?: throw LibraryStorageFailure())
            }
        return adapter.restoreEpisodes(item, season, restored) ?: episodes
    }

    fun categoryKey(category: LibraryCategory): LibraryPrivateRecordKey =
        LibraryPrivateRecordKey(LibraryRecordType.CATEGORY, category.kind, category.id)

    fun artwork(
        metadata: LibraryMetadata,
        into: MutableMap<LibraryPrivateRecordKey, LibraryPrivateIdentity>,
    ) {
        // The map is left untouched unless there is an artwork key, a restorable adapter and a
        // non-null captured identity.
        val artworkKey = metadata.artworkKey ?: return
        val adapter = restorable ?: return
        val identity = adapter.captureArtwork(artworkKey) ?: return
        into[Companion.artworkKey(artworkKey)] = identity
    }

    // Store reads are batched in chunks of 500 keys.
    private fun readRecords(
        keys: List<LibraryPrivateRecordKey>,
    ): LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity> =
        keys.chunked(500).fold(LinkedHashMap<LibraryPrivateRecordKey, LibraryPrivateIdentity>()) { acc, chunk ->
            acc.putAll(store.readPrivateBatch(source, chunk))
            // Returning the same map lets fold merge every chunk. For example, 1,203 keys give
            // chunks of 500, 500 and 203, which means three batch reads. An empty key list reads
            // nothing and yields an empty map.
            acc
        }

    companion object {
        /**
         * Kind and category id are fixed, so two artwork keys differ only in the artwork string.
         */
        fun artworkKey(key: String) =
            LibraryPrivateRecordKey(LibraryRecordType.ARTWORK, LibraryKind.MOVIES, "", artworkKey = key)
    }
}
