/*
 * No-argument callable that runs screen.performGuideLongLeft each time it is invoked.
 */
package biz.alvavan.universalplayer.media.design

internal class LeftHoldPerformGuideLongLeft(private val screen: MediaDesignScreen) : () -> Unit {
    override fun invoke() {
        screen.performGuideLongLeft()
    }
}
