/*
 * Exposes zapChannel as an Int-to-Boolean function, returning the controller's result unchanged.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.live.RealLiveController

internal class ChannelZapper(private val controller: RealLiveController) : (Int) -> Boolean {
    override fun invoke(channel: Int) = controller.zapChannel(channel)
}
