/*
 * Holds the arguments of one playback start as a no-argument function, so that
 * RealLiveController.startPlaybackLambda170 can run later with exactly these values.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent

internal class RealLiveControllerExternalSyntheticLambda6(
    val controller: RealLiveController,
    val key: String,
    val restart: Boolean,
    val channel: LiveChannel,
    val event: EpgEvent,
    val mode: TvPlaybackMode,
) : () -> Any? {
    override fun invoke(): Any? {
        return RealLiveController.startPlaybackLambda170(
            this.controller,
            this.key,
            this.restart,
            this.channel,
            this.event,
            this.mode,
        )
    }
}
