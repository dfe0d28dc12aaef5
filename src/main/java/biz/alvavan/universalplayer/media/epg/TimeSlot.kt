/*
 * Pairs an observation with its batch id and a mutable ambiguity flag.
 */
package biz.alvavan.universalplayer.media.epg

internal data class TimeSlot(val observation: TimeObservation, val batchId: Long, var ambiguous: Boolean = false)
