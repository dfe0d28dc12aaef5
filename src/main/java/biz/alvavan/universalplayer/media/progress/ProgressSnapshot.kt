/*
 * Holds one item's playback state; by default it describes an unwatched item at revision "0" with
 * no known duration.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressSnapshot(
    val item: ProgressItem, val revision: String = "0", val epoch: String = "",
    val sequence: Long = 0, val positionSeconds: Long = 0, val durationSeconds: Long? = null,
    val completed: Boolean = false, val lastWatchedAt: String? = null,
)
