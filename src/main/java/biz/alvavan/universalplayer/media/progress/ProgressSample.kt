/*
 * One playback position; construction requires 0 to 604,800 seconds (seven days), and any duration
 * given must be at least 1.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressSample(
    val positionSeconds: Long,
    val durationSeconds: Long?,
    val ended: Boolean = false,
) {
    init {
        require(positionSeconds in 0L..604_800L && (durationSeconds == null || durationSeconds in 1L..604_800L))
    }
}
