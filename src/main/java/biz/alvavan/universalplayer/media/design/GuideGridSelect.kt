/*
 * Callable that passes a guide-grid channel id to screen.select.
 */
package biz.alvavan.universalplayer.media.design

internal class GuideGridSelect(private val screen: MediaDesignScreen) : (String) -> Unit {
    override fun invoke(channelId: String) {
        screen.select(channelId)
    }
}
