/*
 * Holds a catalogue category's id, display name and media kind as a value.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryCategory(
    val id: String,
    val name: String,
    val kind: LibraryKind
)
