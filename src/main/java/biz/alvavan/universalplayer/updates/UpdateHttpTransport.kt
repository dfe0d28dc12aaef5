/*
 * Single-method interface that opens an update URL under a cancellation and deadline.
 */
package biz.alvavan.universalplayer.updates

import java.io.IOException

fun interface UpdateHttpTransport {
    @Throws(UpdateCancelled::class, IOException::class)
    fun open(url: String, cancellation: UpdateCancellation, deadlineNanos: Long): UpdateHttpResponse
}
