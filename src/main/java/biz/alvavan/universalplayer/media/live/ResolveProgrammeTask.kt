/*
 * Holds the arguments of one playback start as a no-argument function, so that
 * RealLiveController.resolveProgrammeOnWorker can run later with exactly these values.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent

internal class ResolveProgrammeTask(
    val controller: RealLiveController,
    val key: String,
    val restart: Boolean,
    val channel: LiveChannel,
    val event: EpgEvent,
    val mode: TvPlaybackMode,
) : () -> Any? {
    override fun invoke(): Any? {
        return RealLiveController.resolveProgrammeOnWorker(
            this.controller,
            this.key,
            this.restart,
            this.channel,
            this.event,
            this.mode,
        )
    }
}
