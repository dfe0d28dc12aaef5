/*
 * Wraps System.currentTimeMillis as a singleton () -> Long clock function.
 */
package biz.alvavan.universalplayer.media.library

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
