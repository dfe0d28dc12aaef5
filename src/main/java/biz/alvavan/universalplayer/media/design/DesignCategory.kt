/*
 * A live category as the media screen lists it.
 */
package biz.alvavan.universalplayer.media.design

data class DesignCategory(val id: String, val name: String)
