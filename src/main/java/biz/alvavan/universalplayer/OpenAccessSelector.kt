/*
 * Function object that forwards each call to the activity's openAccessSelector method.
 */
package biz.alvavan.universalplayer

internal class OpenAccessSelector(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openAccessSelector()
}
