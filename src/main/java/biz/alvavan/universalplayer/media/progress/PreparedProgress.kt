/*
 * Holds a run's prepared resume position and whether a conflict occurred.
 */
package biz.alvavan.universalplayer.media.progress

data class PreparedProgress(val run: String, val positionSeconds: Long, val conflicted: Boolean)
