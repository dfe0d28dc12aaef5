/*
 * Supplies the current wall-clock time in epoch milliseconds as a function.
 */
package biz.alvavan.universalplayer.media.search

internal object SearchGatewayClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
