/*
 * Holds a list of library items together with an offset and a total count.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryWindow(
    val items: List<LibraryItem>,
    val total: Int,
    val offset: Int
)
