/*
 * Imports a category's items, passing them to onBatch, honouring cancellation, and returning a
 * summary.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation

interface LibraryNativeCatalogueAdapter {
    fun importCategory(
        category: LibraryCategory,
        cancellation: LiveCancellation,
        onBatch: (LibraryNativeBatch) -> Unit,
    ): LibraryNativeImportResult
}
