/*
 * Callback form of the live controller's reportPlaybackRunning; the source and running flag are
 * forwarded unchanged, and nothing is returned.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.RealLiveController

internal class PlaybackRunningReporter(private val controller: RealLiveController) :
    (PlaybackSource, Boolean) -> Unit {
    override fun invoke(source: PlaybackSource, running: Boolean) =
        controller.reportPlaybackRunning(source, running)
}
