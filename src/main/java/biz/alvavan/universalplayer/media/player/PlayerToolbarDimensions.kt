/*
 * Holds fixed toolbar metrics for one of two layouts as unscaled dp and sp values. The options
 * toolbar picks a set once through forTelevision and converts the dp values with the display
 * density.
 */
package biz.alvavan.universalplayer.media.player

/** Toolbar sizes for television and touch layouts. */
data class PlayerToolbarDimensions(
    val heightDp: Int,
    val iconDp: Int,
    val textSp: Float,
    val panelPaddingDp: Int,
    val buttonPaddingDp: Int,
    val iconGapDp: Int,
    val buttonGapDp: Int,
) {
    companion object {
        /**
         * Television gets a smaller bar: 58dp tall with 20dp icons and 10sp text, against 96dp,
         * 30dp and 12sp for touch.
         */
        fun forTelevision(television: Boolean): PlayerToolbarDimensions = if (television) {
            PlayerToolbarDimensions(
                heightDp = 58,
                iconDp = 20,
                textSp = 10f,
                panelPaddingDp = 3,
                buttonPaddingDp = 2,
                iconGapDp = 2,
                buttonGapDp = 3,
            )
        } else {
            PlayerToolbarDimensions(
                heightDp = 96,
                iconDp = 30,
                textSp = 12f,
                panelPaddingDp = 6,
                buttonPaddingDp = 5,
                iconGapDp = 4,
                buttonGapDp = 4,
            )
        }
    }
}
