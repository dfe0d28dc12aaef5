/*
 * No-argument action that calls showContinueWatching on the held activity.
 */
package biz.alvavan.universalplayer

internal class ShowContinueWatchingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showContinueWatching()
}
