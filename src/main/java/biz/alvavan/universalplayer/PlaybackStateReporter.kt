/*
 * Adapts the live controller into a two-argument callback, so code holding only a function type
 * can report a source's playback status.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.RealLiveController

internal class PlaybackStateReporter(private val controller: RealLiveController) :
    (PlaybackSource, MediaPlaybackStatus) -> Unit {
    override fun invoke(source: PlaybackSource, status: MediaPlaybackStatus) =
        controller.reportPlaybackState(source, status)
}
