/*
 * Server reply to a start or write, with its outcome flags and resulting snapshot.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressAck(val applied: Boolean, val conflict: Boolean, val progress: ProgressSnapshot)
