/*
 * Wraps the raw connection stream so that every read goes through measured as body time, and is
 * refused once the budget is spent or the request is cancelled. read(ByteArray) is timed via the
 * three-argument read; skip and available are not.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import java.io.FilterInputStream
import java.io.InputStream

internal class TimedInputStream(
    stream: InputStream,
    private val transport: XtreamCatalogueTransport,
    private val cancellation: LiveCancellation,
) : FilterInputStream(stream) {
    override fun read(): Int =
        transport.measured(cancellation, body = true) { `in`.read() }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        transport.measured(cancellation, body = true) {
            `in`.read(buffer, offset, length)
        }
}
