/*
 * Turns artwork URLs from library JSON rows into opaque "artwork:" digest keys and fetches bytes
 * for a key through LibraryArtworkHttp. An access-ordered map and a running UTF-8 byte total bound
 * memory, and registration evicts the least recently used URLs. Captured identities restore keys
 * after a digest check, and load releases the lock before fetching.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.providerHttpUri
import java.net.URLDecoder
import org.json.JSONObject

internal class LibraryArtworkRegistry(private val http: LibraryArtworkHttp) {
    // Access-ordered, so the first key is always the least recently used entry.
    private val urls = LinkedHashMap<String, String>(16, 0.75f, true)
    /**
     * Total UTF-8 size of the stored URLs; it grows only for new keys, so registering the same URL
     * again is not counted twice.
     */
    private var urlBytes = 0

    @Synchronized fun register(row: JSONObject, allowed: (String) -> Boolean): String? {
        val source = row.optJSONObject("info") ?: row
        // The nested "info" object is searched before the row, and a match that is not a string
        // returns null.
        val url = (LibrarySafety.first(source, "movie_image", "cover", "poster", "screenshot_uri", "stream_icon", "logo", "logo_uri")
            ?: LibrarySafety.first(row, "movie_image", "cover", "poster", "screenshot_uri", "stream_icon", "logo", "logo_uri")) as? String
            ?: return null
        return registerUrl(url, allowed)
    }

    private fun registerUrl(url: String, allowed: (String) -> Boolean): String? = synchronized(this) {
        if (url.length > 8192 || runCatching { providerHttpUri(url) }.isFailure || !allowed(url)) return null
        val key = "artwork:" + LibraryIdentityCodec.digest(url)
        if (!urls.containsKey(key)) urlBytes += url.toByteArray(Charsets.UTF_8).size
        urls[key] = url
        // Evicts from the least recently used end until at most 22000 entries and 8388608 bytes
        // remain; the entry just put is the newest, so it goes last.
        while (urls.size > 22000 || urlBytes > 8388608) {
            val oldest = urls.keys.first()
            val old = urls.remove(oldest) ?: break
            urlBytes -= old.toByteArray(Charsets.UTF_8).size
        }
        return key
    }

    @Synchronized fun capture(key: String): LibraryPrivateIdentity? = urls[key]?.let {
        LibraryIdentityCodec.write("artwork", "url", JSONObject().put("url", it))
    }

    @Synchronized fun restore(key: String, identity: LibraryPrivateIdentity, allowed: (String) -> Boolean): Boolean {
        val url = LibraryIdentityCodec.string(LibraryIdentityCodec.read(identity, "artwork", "url"), "url", 8192)
        // A digest mismatch throws through LibrarySafety.fail rather than returning false.
        if (key != "artwork:" + LibraryIdentityCodec.digest(url)) LibrarySafety.fail()
        return registerUrl(url, allowed) == key
    }

    fun load(key: String, cancellation: LiveCancellation): ByteArray? {
        cancellation.throwIfCancelled()
        val url = synchronized(this) { urls[key] } ?: return null
        val bytes = http.fetch(url, cancellation)
        cancellation.throwIfCancelled()
        if (bytes != null && bytes.size > 2097152) throw LiveFailure(LiveError.LIMIT)
        return bytes
    }

    @Synchronized fun clear() { urls.clear(); urlBytes = 0 }

    companion object {
        /**
         * Secrets of six or more characters match anywhere in the decoded URL, ignoring case;
         * shorter ones must equal a whole component, so "ab" matches "?u=ab" but not "/tab".
         */
        fun containsPrivateValue(url: String, secrets: List<String>): Boolean {
            val decoded = runCatching { URLDecoder.decode(url, "UTF-8") }.getOrDefault(url)
            val components = decoded.split('/', '?', '&', '=', ':', '#')
            return secrets.any { secret ->
                secret.isNotEmpty() && if (secret.length >= 6) decoded.contains(secret, ignoreCase = true)
                else components.any { it.equals(secret, true) }
            }
        }
    }
}
