/*
 * Live search artwork contract: resolve a channel's key, capture its identity, then load bytes
 * under a cancellation.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity

interface LiveSearchArtwork {
    fun searchArtworkKey(channelId: String, categoryId: String): String?

    fun captureSearchArtwork(key: String): LibraryPrivateIdentity?

    fun loadSearchArtwork(key: String, identity: LibraryPrivateIdentity?, cancellation: LiveCancellation): ByteArray?
}
