/*
 * Whether a guide anchor lies after now or at the live edge.
 */
package biz.alvavan.universalplayer.media.epg

internal enum class GuideTemporalContext {
    FUTURE,
    LIVE_EDGE,
}
