/*
 * No-argument action that calls openRecovery on the held activity.
 */
package biz.alvavan.universalplayer

internal class OpenRecoveryAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openRecovery()
}
