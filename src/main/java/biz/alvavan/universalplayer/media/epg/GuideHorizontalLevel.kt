/*
 * The two horizontal focus levels of the guide: channel or EPG.
 */
package biz.alvavan.universalplayer.media.epg

internal enum class GuideHorizontalLevel {
    CHANNEL,
    EPG,
}
