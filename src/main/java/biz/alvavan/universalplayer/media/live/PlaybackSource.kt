/*
 * Playable URI with optional context, catchup owner and analytics; toString hides every field, the
 * URI included.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.analytics.AnalyticsContent
import biz.alvavan.universalplayer.api.CatchupPlaybackOwner

class PlaybackSource(
    val uri: String,
    val context: PlaybackContext? = null,
    internal val owner: CatchupPlaybackOwner? = null,
    val analytics: AnalyticsContent? = null
) {
    override fun toString(): String = "PlaybackSource([redacted])"
}
