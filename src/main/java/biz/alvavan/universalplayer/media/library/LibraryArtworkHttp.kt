/*
 * Fetches artwork bytes by URL under a cancellation token, with a nullable result.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation

fun interface LibraryArtworkHttp {
    fun fetch(url: String, cancellation: LiveCancellation): ByteArray?
}
