/*
 * A season, with an optional number when the provider gives one.
 */
package biz.alvavan.universalplayer.media.library

data class LibrarySeason(val id: String, val name: String, val number: Int?)
