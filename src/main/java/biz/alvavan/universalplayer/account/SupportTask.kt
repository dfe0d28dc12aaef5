/*
 * Handle for a scheduled action, offering only cancel().
 */
package biz.alvavan.universalplayer.account

internal interface SupportTask {
    fun cancel()
}
