/*
 * No-argument action that calls openSupport on the held activity.
 */
package biz.alvavan.universalplayer

internal class OpenSupportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openSupport()
}
