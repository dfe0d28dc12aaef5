/*
 * Holds an HTTP status, length and body stream. Closing it closes the body and then always runs
 * the disconnect callback, even if closing the body throws.
 */
package biz.alvavan.universalplayer.updates

import java.io.Closeable
import java.io.InputStream

class UpdateHttpResponse(
    val status: Int,
    val contentLength: Long,
    val body: InputStream,
    private val disconnect: () -> Unit = {},
) : Closeable {
    override fun close() {
        try {
            body.close()
        } finally {
            disconnect()
        }
    }
}
