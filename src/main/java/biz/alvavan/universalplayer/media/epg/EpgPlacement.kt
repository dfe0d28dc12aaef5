/*
 * Pairs an event with its left offset and width as fractions.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgPlacement(
    val event: EpgEvent,
    val leftFraction: Float,
    val widthFraction: Float,
)
