/*
 * One live category of a provider: its provider id and display name.
 */
package biz.alvavan.universalplayer.media.live

data class LiveCategory(val id: String, val name: String)
