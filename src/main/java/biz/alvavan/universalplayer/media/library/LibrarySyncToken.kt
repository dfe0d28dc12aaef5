/*
 * Identifies one sync by source, category and generation; data-class equality compares all three.
 */
package biz.alvavan.universalplayer.media.library

data class LibrarySyncToken(
    val source: LibrarySource,
    val category: LibraryCategory,
    val generation: Long
)
