/*
 * A function that maps any library item to null.
 */
package biz.alvavan.universalplayer.media.library

internal object LibraryScreenNoItem : (LibraryItem) -> Nothing? { override fun invoke(item: LibraryItem): Nothing? = null }
