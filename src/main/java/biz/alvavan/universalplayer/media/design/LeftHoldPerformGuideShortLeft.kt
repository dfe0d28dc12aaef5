/*
 * No-argument callable that runs screen.performGuideShortLeft each time it is invoked.
 */
package biz.alvavan.universalplayer.media.design

internal class LeftHoldPerformGuideShortLeft(private val screen: MediaDesignScreen) : () -> Unit {
    override fun invoke() {
        screen.performGuideShortLeft()
    }
}
