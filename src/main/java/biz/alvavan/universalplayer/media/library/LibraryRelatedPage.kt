/*
 * Pairs a category with the items listed under it.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryRelatedPage(val category: LibraryCategory, val items: List<LibraryItem>)
