/*
 * Separates movie entries from series entries in the library.
 */
package biz.alvavan.universalplayer.media.library

enum class LibraryKind { MOVIES, SERIES }
