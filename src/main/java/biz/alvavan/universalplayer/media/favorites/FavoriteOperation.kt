/*
 * Bundles one favorite change with its item, desired state, base revision, namespace and flags.
 */
package biz.alvavan.universalplayer.media.favorites

data class FavoriteOperation(
    val id: String,
    val item: FavoriteItem,
    val desired: Boolean,
    val baseRevision: String,
    val namespace: String,
    val imported: Boolean = false,
    val sent: Boolean = false,
)
