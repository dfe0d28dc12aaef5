/*
 * Handle for a scheduled action, offering only cancel().
 */
package biz.alvavan.universalplayer.account

internal fun interface SupportTask {
    fun cancel()
}
