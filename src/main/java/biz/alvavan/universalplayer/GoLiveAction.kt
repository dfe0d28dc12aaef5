/*
 * No-argument function that calls goLive and hands back its Boolean result.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.live.RealLiveController

internal class GoLiveAction(private val controller: RealLiveController) : () -> Boolean {
    override fun invoke() = controller.goLive()
}
