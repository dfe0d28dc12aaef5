/*
 * Pairs a library item with its metadata as one value.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryDetails(val item: LibraryItem, val metadata: LibraryMetadata)
