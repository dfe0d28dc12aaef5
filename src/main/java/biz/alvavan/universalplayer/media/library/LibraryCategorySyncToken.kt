package biz.alvavan.universalplayer.media.library

/**
 * Identifies a category load by source, kind and generation.
 */
data class LibraryCategorySyncToken(
    val source: LibrarySource,
    val kind: LibraryKind,
    val generation: Long
)
