/*
 * Live search artwork cache over LibraryArtworkRegistry: observe registers a row's artwork and
 * remembers its key per category and channel, key looks it up, and capture and load pass through,
 * with load first restoring a captured identity.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.library.LibraryArtworkHttp
import biz.alvavan.universalplayer.media.library.LibraryArtworkRegistry
import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity

import org.json.JSONObject

class LiveSearchArtworkRegistry(
    http: LibraryArtworkHttp,
    private val allowed: (String) -> Boolean
) {
    private val artwork = LibraryArtworkRegistry(http)
    /**
     * Access-ordered map (third argument true), so both observe writes and key reads refresh an
     * entry's recency.
     */
    private val keys = LinkedHashMap<Pair<String, String>, String>(16, 0.75f, true)

    fun observe(id: String, category: String, row: JSONObject): String? = synchronized(this) {
        artwork.register(row, allowed)?.also {
            keys[category to id] = it
            // Ordre d'accès : l'entrée la moins récemment utilisée sort en premier.
            while (keys.size > 40000) keys.remove(keys.keys.first())
        }
    }

    @Synchronized
    fun key(id: String, category: String): String? = keys[category to id]

    fun capture(key: String): LibraryPrivateIdentity? = artwork.capture(key)

    fun load(
        key: String,
        identity: LibraryPrivateIdentity?,
        cancellation: LiveCancellation
    ): ByteArray? {
        cancellation.throwIfCancelled()
        // A given identity must restore before loading; a failed restore yields null without
        // loading.
        if (identity != null && !artwork.restore(key, identity, allowed)) return null
        return artwork.load(key, cancellation)
    }

    @Synchronized
    fun clear() {
        keys.clear()
        artwork.clear()
    }
}
