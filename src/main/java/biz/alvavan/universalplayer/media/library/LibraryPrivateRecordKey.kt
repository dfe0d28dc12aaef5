/*
 * Identifies one private library record, and checks at construction which fields each record type
 * requires. Each encoded field carries a length prefix, so neighbouring fields cannot run
 * together: an itemId "ab" with seasonId "c" gives "2:ab1:c", while "a" with "bc" gives "1:a2:bc".
 */
package biz.alvavan.universalplayer.media.library

data class LibraryPrivateRecordKey(
    val type: LibraryRecordType,
    val kind: LibraryKind,
    val categoryId: String,
    val itemId: String = "",
    val seasonId: String = "",
    val episodeId: String = "",
    val artworkKey: String = ""
) {
    init {
        listOf(categoryId, itemId, seasonId, episodeId, artworkKey).forEach { value ->
            require(value.length <= 1024 && value.none(Char::isISOControl))
        }
        require(
            if (type == LibraryRecordType.ARTWORK) {
                // Artwork keys must use MOVIES, an empty category and a non-empty artworkKey;
                // every other type needs a category.
                artworkKey.isNotEmpty() && kind == LibraryKind.MOVIES && categoryId.isEmpty()
            } else {
                categoryId.isNotEmpty()
            }
        )
        // Item-level types need an itemId; SEASON and EPISODE also need a seasonId, and EPISODE
        // also needs an episodeId.
        require(type !in setOf(
            LibraryRecordType.ITEM,
            LibraryRecordType.DETAILS,
            LibraryRecordType.SEASON,
            LibraryRecordType.EPISODE,
            LibraryRecordType.SEARCH_ITEM
        ) || itemId.isNotEmpty())
        require(type !in setOf(LibraryRecordType.SEASON, LibraryRecordType.EPISODE) || seasonId.isNotEmpty())
        if (type == LibraryRecordType.EPISODE) require(episodeId.isNotEmpty())
    }

    // Each field is written as "<length>:<value>" and the parts are joined without separator.
    internal fun encoded() = listOf(type.name, kind.name, categoryId, itemId, seasonId, episodeId, artworkKey)
        .joinToString("") { "${it.length}:$it" }
}
