/*
 * Counts each artwork event under a lock and returns a log line naming the event with every
 * running total.
 */
package biz.alvavan.universalplayer.media.library

class LibraryArtworkMetricsRecorder {
    /**
     * There is one slot per event, indexed by ordinal.
     */
    private val counts = LongArray(LibraryArtworkEvent.entries.size)

    @Synchronized
    fun record(event: LibraryArtworkEvent): String {
        counts[event.ordinal]++
        return "poster event=${event.name.lowercase()} " +
            LibraryArtworkEvent.entries.joinToString(" ") {
                "${it.name.lowercase()}=${counts[it.ordinal]}"
            }
    }
}
