/*
 * Stores list selection and scroll offset by id, with both indices defaulting to zero.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryListPosition(
    val selectedId: String?,
    val firstVisibleId: String?,
    val topOffset: Int,
    val selectedIndex: Int = 0,
    val firstVisibleIndex: Int = 0,
)
