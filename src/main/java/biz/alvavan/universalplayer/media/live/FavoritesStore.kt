/*
 * Stores favorite channel ids per access id and MediaProtocol pair; only save declares
 * IOException, so load reports no checked failure.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol

import java.io.IOException

/** Persistence of private favorite channels per access and protocol. */
interface FavoritesStore {
    fun load(accessId: Long, protocol: MediaProtocol): Set<String>

    @Throws(IOException::class)
    fun save(accessId: Long, protocol: MediaProtocol, channelIds: Set<String>)
}
