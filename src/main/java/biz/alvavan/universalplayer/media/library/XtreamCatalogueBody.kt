/*
 * Wraps a catalogue input stream and counts the bytes that pass through it. It reports the running
 * total to the optional measurement and fails with LIMIT once the total exceeds limit.
 * Cancellation is checked before and after every read.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import java.io.FilterInputStream
import java.io.InputStream

class XtreamCatalogueBody(
    input: InputStream,
    private val cancellation: LiveCancellation,
    private val limit: Long = MAX_DECODED_BYTES,
    private val measurement: NativeCatalogueMeasurement? = null
) : FilterInputStream(input) {
    init { require(limit in 1..MAX_DECODED_BYTES) }
    private var consumed = 0L

    override fun read(): Int {
        cancellation.throwIfCancelled()
        return `in`.read().also { if (it >= 0) add(1) }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        cancellation.throwIfCancelled()
        return `in`.read(buffer, offset, length).also { if (it > 0) add(it) }
    }

    private fun add(count: Int) {
        consumed += count
        measurement?.responseBytes = consumed
        // The total is reported before the check, so the overrun value is recorded. For example,
        // with limit 100, reads of 60 and then 50 report 110 and throw.
        if (consumed > limit) throw LiveFailure(LiveError.LIMIT)
        cancellation.throwIfCancelled()
    }

    companion object {
        const val MAX_DECODED_BYTES = 256L * 1024L * 1024L
    }
}
