/*
 * Checks library ids, metadata and item pages against fixed size limits, and require throws
 * IllegalArgumentException on any breach. page calls item for each entry, and item calls id and
 * metadata; page then adds the entry's text size to a running byte total.
 */
package biz.alvavan.universalplayer.media.library

object LibraryStoreLimits {
    const val MAX_HIERARCHY = 10000
    const val MAX_CATEGORIES = 4000
    const val MAX_PAGE = 20000
    const val MAX_WINDOW = 200
    const val MAX_SEARCH = 100
    const val MAX_QUERY = 80

    fun id(value: String) {
        // An id must be 1 to 1024 characters long with no control characters, so an empty id
        // fails.
        require(value.length in 1..1024 && value.none(Char::isISOControl))
    }

    fun metadata(value: LibraryMetadata) {
        require(
            (value.plot?.length ?: 0) <= 8000 &&
                (value.year?.length ?: 0) <= 64 &&
                (value.rating?.length ?: 0) <= 64 &&
                (value.genre?.length ?: 0) <= 512 &&
                (value.cast?.length ?: 0) <= 2000 &&
                (value.director?.length ?: 0) <= 512 &&
                (value.artworkKey?.length ?: 0) <= 1024 &&
                (value.durationSeconds == null || value.durationSeconds in 0L..604_800L)
        )
    }

    fun item(value: LibraryItem) {
        id(value.id)
        id(value.categoryId)
        require(value.name.length <= 1024)
        metadata(value.metadata)
    }

    fun page(values: List<LibraryItem>) {
        require(values.size <= MAX_PAGE)
        var payloadBytes = 0L
        values.forEach {
            item(it)
            // This counts UTF-8 bytes rather than characters, and null fields add 0, so a
            // 1024-character name of two-byte characters adds 2048.
            payloadBytes += listOf(
                it.id,
                it.categoryId,
                it.name,
                it.metadata.plot,
                it.metadata.year,
                it.metadata.rating,
                it.metadata.genre,
                it.metadata.cast,
                it.metadata.director,
                it.metadata.artworkKey,
            ).sumOf { it?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L }
            // Reject the page as soon as its combined UTF-8 text exceeds 16 MiB.
            require(payloadBytes <= 16_777_216L)
        }
    }
}
