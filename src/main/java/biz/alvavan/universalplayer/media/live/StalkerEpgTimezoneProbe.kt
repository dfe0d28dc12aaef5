/*
 * Returns EPG events for a channel within a window; implementations may throw LiveFailure and are
 * passed a LiveCancellation.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgWindow

/**
 * Compares candidate EPG timezone interpretations for a channel.
 */
interface StalkerEpgTimezoneProbe {
    @Throws(LiveFailure::class)
    fun compareEpgTimezones(channel: LiveChannel, window: EpgWindow, cancellation: LiveCancellation): List<EpgEvent>
}
