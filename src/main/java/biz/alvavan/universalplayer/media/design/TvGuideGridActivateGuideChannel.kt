/*
 * Callable that passes a TV guide-grid channel id to screen.activateGuideChannel.
 */
package biz.alvavan.universalplayer.media.design

internal class TvGuideGridActivateGuideChannel(private val screen: MediaDesignScreen) : (String) -> Unit {
    override fun invoke(channelId: String) {
        screen.activateGuideChannel(channelId)
    }
}
