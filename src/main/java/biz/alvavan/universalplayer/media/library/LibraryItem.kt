/*
 * One movie or series entry keyed by id, with empty metadata by default.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val kind: LibraryKind,
    val metadata: LibraryMetadata = LibraryMetadata(),
)
