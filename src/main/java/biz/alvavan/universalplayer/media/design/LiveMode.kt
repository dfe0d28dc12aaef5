/*
 * Selects the live section's layout. Restoring a saved list position requires LIST.
 */
package biz.alvavan.universalplayer.media.design

internal enum class LiveMode {
    LIST,
    GUIDE
}
