/*
 * Same call as OpenRecoveryAction: each invocation runs the activity's openRecovery.
 */
package biz.alvavan.universalplayer

internal class SecondOpenRecoveryAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openRecovery()
}
