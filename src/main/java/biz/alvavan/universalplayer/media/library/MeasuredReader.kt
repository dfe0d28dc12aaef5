/*
 * Sends each character read by the UTF-8 reader given to consume through the transport's
 * measurement.decode; skip, ready and close pass straight through.
 */
package biz.alvavan.universalplayer.media.library

import java.io.FilterReader
import java.io.InputStreamReader

internal class MeasuredReader(
    reader: InputStreamReader,
    private val transport: XtreamCatalogueTransport,
) : FilterReader(reader) {
    override fun read(): Int =
        transport.measurement.decode { `in`.read() }

    override fun read(buffer: CharArray, offset: Int, length: Int): Int =
        transport.measurement.decode { `in`.read(buffer, offset, length) }
}
