/*
 * Extends LibraryAdapter so that provider IDs for categories, items, seasons, episodes and artwork
 * can be captured as private identities and later mapped back. Each capture method builds an
 * identity from a current object. The matching restore method returns null, false or a null list
 * entry when it finds no match. Catalogue cursors go through beginCatalogueSync, captureCursor and
 * restoreCursor, whose defaults do nothing, return null and return false.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveFailure

/** Расширение для adapters, чьи provider IDs нужно восстанавливать по сохранённой identity. */
interface LibraryRestorableAdapter : LibraryAdapter {
    /**
     * Переносит пользовательский cursor каталога на новую сессию.
     * Идентичность symmetric c [captureCursor]: отсутствие совпадения при page > 0 становится ошибкой.
     */
    fun beginCatalogueSync(category: LibraryCategory) {}
    fun captureCursor(category: LibraryCategory): LibraryPrivateIdentity? = null
    fun restoreCursor(category: LibraryCategory, identity: LibraryPrivateIdentity): Boolean = false

    fun prepareLazyPage(
        category: LibraryCategory,
        page: Int,
        cachedRows: Long,
        providerTotal: Long?,
        identity: LibraryPrivateIdentity?,
    ) {
        // The default only validates. Page 0 or a null identity always passes. For page 2 with an
        // identity, restoreCursor must return true, or check throws IllegalStateException. With
        // the default restoreCursor, which returns false, any later page that has an identity
        // fails.
        check(page <= 0 || identity == null || restoreCursor(category, identity))
    }

    /** Захват exact-match identity объекта. */
    fun captureCategory(category: LibraryCategory): LibraryPrivateIdentity
    fun captureItem(item: LibraryItem): LibraryPrivateIdentity
    fun captureSeason(series: LibraryItem, season: LibrarySeason): LibraryPrivateIdentity
    fun captureEpisode(episode: LibraryEpisode): LibraryPrivateIdentity

    /**
     * @param details свежие метаданные от provider или `null`.
     */
    @Throws(LiveFailure::class)
    fun restoreItem(item: LibraryItem, identity: LibraryPrivateIdentity, details: LibraryMetadata? = null): LibraryItem?

    @Throws(LiveFailure::class)
    fun restoreSeasons(
        series: LibraryItem,
        seasons: List<Pair<LibrarySeason, LibraryPrivateIdentity>>,
    ): List<LibrarySeason>

    fun restoreEpisodes(
        series: LibraryItem,
        season: LibrarySeason,
        episodes: List<Pair<LibraryEpisode, LibraryPrivateIdentity>>,
    ): List<LibraryEpisode>

    fun restoreCategory(category: LibraryCategory, identity: LibraryPrivateIdentity): LibraryCategory?

    fun captureArtwork(key: String): LibraryPrivateIdentity?
    fun restoreArtwork(key: String, identity: LibraryPrivateIdentity): Boolean
}
