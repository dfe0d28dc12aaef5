/*
 * Wraps the live controller as a one-argument callback that passes each playback source straight
 * to reportPlaybackFirstFrame.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.RealLiveController

internal class FirstFrameReporter(private val controller: RealLiveController) :
    (PlaybackSource) -> Unit {
    override fun invoke(source: PlaybackSource) = controller.reportPlaybackFirstFrame(source)
}
