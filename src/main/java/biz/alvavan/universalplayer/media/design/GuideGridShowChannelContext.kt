/*
 * Callable that passes a guide-grid channel id to screen.showChannelContext.
 */
package biz.alvavan.universalplayer.media.design

internal class GuideGridShowChannelContext(private val screen: MediaDesignScreen) : (String) -> Unit {
    override fun invoke(channelId: String) {
        screen.showChannelContext(channelId)
    }
}
