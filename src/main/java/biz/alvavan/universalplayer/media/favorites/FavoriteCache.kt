/*
 * Immutable favorites state: rows by string key, per-kind namespaces, pending outbox operations,
 * and import progress flags.
 */
package biz.alvavan.universalplayer.media.favorites

internal data class FavoriteCache(
    val rows: Map<String, FavoriteRow> = emptyMap(),
    val namespaces: Map<FavoriteKind, String> = emptyMap(),
    val outbox: List<FavoriteOperation> = emptyList(),
    val importPlanned: Boolean = false,
    val importComplete: Boolean = false,
)
