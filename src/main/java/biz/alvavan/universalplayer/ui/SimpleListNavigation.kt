/*
 * Stateless index arithmetic for single-step moves.
 */
package biz.alvavan.universalplayer.ui

/** Single-step list navigation that wraps around at both ends. */
object SimpleListNavigation {
    /**
     * Returns null for an empty count, an out-of-range position or a delta other than ±1. Position
     * 0, delta -1, count 5 gives (0-1+5)%5 = 4.
     */
    fun destination(position: Int, count: Int, delta: Int): Int? =
        position.takeIf { count > 0 && it in 0 until count && delta in listOf(-1, 1) }
            ?.let { (position + delta + count) % count }
}
