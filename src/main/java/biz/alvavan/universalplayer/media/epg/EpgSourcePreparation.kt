/*
 * Pairs a source stamp with a flag saying whether it changed.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgSourcePreparation(val stamp: EpgSourceStamp, val changed: Boolean)
