/*
 * Imports one kind of Xtream catalogue (movies, series or live) as batches of SearchDocument.
 * importCatalogue first reads the category list and keeps its ids, then reads the item list, turns
 * each item into a document through document() and emits batches to onBatch. For live imports with
 * a sink, each batch's artwork identities go to artworkSink first. close() clears the shared
 * credentials and cancels every import registered in active. ensureOpen then fails with CANCELLED
 * at the next checkpoint.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.media.library.LibraryArtworkRegistry
import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity
import biz.alvavan.universalplayer.media.library.LibrarySafety
import biz.alvavan.universalplayer.media.library.XtreamCatalogueReader
import biz.alvavan.universalplayer.media.library.XtreamCatalogueTransport
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.media.live.providerHttpUri

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException

import org.json.JSONObject

class XtreamSearchFeed(
    config: XtreamConfig,
    private val http: ProviderHttp = UrlConnectionProviderHttp(),
    private val artworkSink: ((Map<String, LibraryPrivateIdentity>) -> Unit)? = null,
) {
    /**
     * Set to null only by close(); ensureOpen reads it on every check, so a running import sees
     * the closure without holding a lock.
     */
    @Volatile private var credentials: XtreamConfig? = config
    /**
     * Cancellations of imports in flight, guarded by synchronizing on this set itself.
     */
    private val active = mutableSetOf<LiveCancellation>()

    /**
     * When set, read() uses XtreamCatalogueTransport with this factory even if a custom http was
     * supplied.
     */
    internal var nativeConnectionFactory: ((URI) -> HttpURLConnection)? = null

    init {
        // Rejects base URLs and credentials that are unsafe to put into provider requests.
        try {
            val uri = providerHttpUri(config.baseUrl)
            // Fails on a base URL over 2048 characters, any query or fragment, a "." or ".." path
            // segment, or an encoded slash, backslash or NUL in the raw path.
            if (config.baseUrl.length > 2048 || uri.rawQuery != null ||
                uri.rawFragment != null || uri.path.split('/').any { it == "." || it == ".." } ||
                Regex("%(?:2f|5c|00)", RegexOption.IGNORE_CASE).containsMatchIn(uri.rawPath.orEmpty())) LibrarySafety.fail()
            for (value in listOf(config.username, config.password)) {
                // Both credentials go into the query string, so each must be non-blank, at most
                // 4096 UTF-8 bytes and free of control characters.
                if (value.isBlank() || value.toByteArray(Charsets.UTF_8).size > 4096 ||
                    value.any { it < ' ' || it == '\u007f' }) LibrarySafety.fail()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (failure: LiveFailure) {
            throw failure
        } catch (e: Exception) {
            // Any other exception, such as a URI parse error from providerHttpUri, becomes
            // INVALID_RESPONSE; cancellations and LiveFailure pass through unchanged.
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Returns how many documents were passed to onBatch; items skipped by document() are not
     * counted.
     */
    fun importCatalogue(kind: SearchKind, cancellation: LiveCancellation, onBatch: (List<SearchDocument>) -> Unit): Long {
        // Checking and registering under one lock means a concurrent close() either rejects this
        // import or sees it and cancels it.
        synchronized(active) {
            ensureOpen(cancellation)
            active += cancellation
        }
        try {
            val categories = read(categoryAction(kind), cancellation) {
                val reader = XtreamCatalogueReader(it, cancellation, 2_000)
                val ids = mutableSetOf<String>()
                while (!reader.complete) {
                    val category = reader.next() ?: break
                    // A category with an invalid id aborts the whole import instead of being
                    // skipped.
                    ids += categoryId(kind, category.opt("category_id")) ?: LibrarySafety.fail()
                }
                ids
            }.takeIf { it.isNotEmpty() } ?: return 0
            return read(itemAction(kind), cancellation) {
                val reader = XtreamCatalogueReader(it, cancellation)
                val batch = ArrayList<SearchDocument>(BATCH_SIZE)
                // Artwork is tracked only for live imports that have a sink.
                val artworkRegistry = if (kind == SearchKind.LIVE && artworkSink != null) {
                    LibraryArtworkRegistry({ _, _ -> null })
                } else {
                    null
                }
                val artwork = mutableMapOf<String, LibraryPrivateIdentity>()
                var count = 0L
                while (!reader.complete) {
                    val item = reader.next() ?: break
                    val config = ensureOpen(cancellation)
                    val document = document(kind, item, categories, config) ?: continue
                    // The predicate rejects artwork candidates that contain the username or
                    // password.
                    val key = artworkRegistry?.register(item) { candidate ->
                        !LibraryArtworkRegistry.containsPrivateValue(candidate,
                            listOf(config.username, config.password))
                    }
                    val identity = key?.let { artworkRegistry?.capture(it) }
                    // A document gets an artworkKey only when both a key was registered and an
                    // identity was captured.
                    val documentWithArtwork = if (key != null && identity != null) {
                        artwork[key] = identity
                        document.copy(artworkKey = key)
                    } else {
                        document
                    }
                    batch += documentWithArtwork
                    count++
                    if (batch.size == BATCH_SIZE) {
                        ensureOpen(cancellation)
                        // The sink gets a copy of this batch's artwork before onBatch sees the
                        // documents, with an open check between each step so a close stops the
                        // sequence midway.
                        if (artwork.isNotEmpty()) artworkSink?.invoke(artwork.toMap())
                        ensureOpen(cancellation)
                        onBatch(batch.toList())
                        batch.clear()
                        artwork.clear()
                        // Clearing the registry with the map keeps each sink call limited to the
                        // keys in its own batch.
                        artworkRegistry?.clear()
                        ensureOpen(cancellation)
                    }
                }
                ensureOpen(cancellation)
                // Flushes the remainder: for example, 1,100 kept items yield four batches of 250
                // and a final batch of 100.
                if (batch.isNotEmpty()) {
                    ensureOpen(cancellation)
                    if (artwork.isNotEmpty()) artworkSink?.invoke(artwork.toMap())
                    ensureOpen(cancellation)
                    onBatch(batch.toList())
                    batch.clear()
                    artwork.clear()
                    artworkRegistry?.clear()
                    ensureOpen(cancellation)
                }
                ensureOpen(cancellation)
                count
            }
        } catch (e: CancellationException) {
            throw e
        } catch (failure: LiveFailure) {
            throw failure
        } catch (e: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        } finally {
            // Runs on success, failure and the early return alike.
            synchronized(active) { active -= cancellation }
        }
    }

    fun close() {
        val pending: List<LiveCancellation>
        synchronized(active) {
            credentials = null
            pending = active.toList()
            active.clear()
        }
        // Cancellation happens outside the lock, after credentials are already null.
        pending.forEach { it.cancel() }
    }

    private fun document(kind: SearchKind, item: JSONObject, categories: Set<String>, config: XtreamConfig): SearchDocument? {
        // A missing or invalid category id fails the import. Items in unimported categories,
        // ineligible items and items without a usable title return null and are skipped.
        val category = categoryId(kind, item.opt("category_id")) ?: LibrarySafety.fail()
        if (category !in categories || !LibrarySafety.eligible(item)) return null
        val id = LibrarySafety.id(item.opt(if (kind == SearchKind.SERIES) "series_id" else "stream_id"),
            positive = true) ?: LibrarySafety.fail()
        val expected = when (kind) {
            SearchKind.MOVIES -> "movie"
            SearchKind.SERIES -> "series"
            SearchKind.LIVE -> "live"
        }
        // An absent or null stream_type is accepted; any other value must match the kind.
        if (item.has("stream_type") && !item.isNull("stream_type") && item.opt("stream_type") != expected) LibrarySafety.fail()
        val secrets = listOf(config.username, config.password)
        val title = LibrarySafety.text(item.opt("name"), secrets, max = 256) ?: return null
        // Takes the first year-like field present and keeps it only if it is exactly four digits:
        // "2019" is kept, while "2019-05-01" gives null.
        val year = LibrarySafety.text(LibrarySafety.first(item, "year", "releaseDate", "releasedate", "release_date"),
            secrets, max = 16)?.takeIf { YEAR.matches(it) }
        // For example, movie stream 42 gets the key "movies:42", while live stream 42 gets the key
        // "42".
        return SearchDocument(kind, key(kind, id), key(kind, category), title, year)
    }

    private fun <T> read(action: String, cancellation: LiveCancellation, consume: (Reader) -> T): T {
        val config = ensureOpen(cancellation)
        // A linked map keeps the parameter order username, password, action.
        val values = linkedMapOf("username" to config.username, "password" to config.password, "action" to action)
        val url = config.baseUrl.trimEnd('/') + "/player_api.php?" + values.entries.joinToString("&") {
            "${LibrarySafety.encode(it.key)}=${LibrarySafety.encode(it.value)}"
        }
        // A custom HTTP client is used only when no native connection factory is set.
        val result = if (http !is UrlConnectionProviderHttp && nativeConnectionFactory == null) {
            val response = http.execute(url, mapOf("Accept" to "application/json"), cancellation)
            ensureOpen(cancellation)
            when {
                // 401 and 403 map to AUTHORIZATION; any other status besides 200 maps to PROVIDER.
                response.status in setOf(401, 403) -> throw LiveFailure(LiveError.AUTHORIZATION)
                response.status != 200 -> throw LiveFailure(LiveError.PROVIDER)
            }
            response.body.reader().use(consume)
        } else {
            val transport = nativeConnectionFactory?.let { XtreamCatalogueTransport(connectionFactory = it) }
                ?: XtreamCatalogueTransport()
            transport.read(url, cancellation, consume)
        }
        // Checked again after consume, so a close during parsing fails instead of returning a
        // result.
        ensureOpen(cancellation)
        return result
    }

    /**
     * Checks the cancellation first, then closure, and returns the current credentials so each
     * caller works with the latest config.
     */
    private fun ensureOpen(cancellation: LiveCancellation): XtreamConfig {
        cancellation.throwIfCancelled()
        return credentials ?: throw LiveFailure(LiveError.CANCELLED)
    }

    private fun categoryAction(kind: SearchKind) = when (kind) {
        SearchKind.MOVIES -> "get_vod_categories"
        SearchKind.SERIES -> "get_series_categories"
        SearchKind.LIVE -> "get_live_categories"
    }
    private fun itemAction(kind: SearchKind) = when (kind) {
        SearchKind.MOVIES -> "get_vod_streams"
        SearchKind.SERIES -> "get_series"
        SearchKind.LIVE -> "get_live_streams"
    }
    private fun key(kind: SearchKind, value: String) = when (kind) {
        SearchKind.MOVIES -> "movies:$value"
        SearchKind.SERIES -> "series:$value"
        SearchKind.LIVE -> value
    }
    /**
     * A positive id is required only for live categories.
     */
    private fun categoryId(kind: SearchKind, value: Any?) =
        LibrarySafety.id(value, positive = kind == SearchKind.LIVE)

    companion object {
        // Maximum number of documents per onBatch call; a smaller final batch is possible.
        const val BATCH_SIZE = 250
        private val YEAR = Regex("[0-9]{4}")
    }
}
