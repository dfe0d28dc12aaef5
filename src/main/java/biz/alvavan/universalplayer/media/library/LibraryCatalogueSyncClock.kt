/*
 * Provides System.currentTimeMillis as a function object, so code can take any () -> Long clock.
 */
package biz.alvavan.universalplayer.media.library

internal object LibraryCatalogueSyncClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
