/*
 * Two guide navigation modes, NORMAL and HISTORICAL, with no other state.
 */
package biz.alvavan.universalplayer.media.design

internal enum class GuideNavigationMode {
    NORMAL,
    HISTORICAL
}
