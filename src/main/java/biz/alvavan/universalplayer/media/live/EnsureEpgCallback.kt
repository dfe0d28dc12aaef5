/*
 * Callback that forwards each invocation to the controller's epgChanged.
 */
package biz.alvavan.universalplayer.media.live

internal class EnsureEpgCallback(private val receiver: RealLiveController) : () -> Unit {
    override fun invoke() {
        receiver.epgChanged()
    }
}
