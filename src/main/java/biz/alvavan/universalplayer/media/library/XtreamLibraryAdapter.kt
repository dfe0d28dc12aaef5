/*
 * Turns an Xtream-style provider's player_api.php JSON into library categories, paged or streamed
 * item catalogues, movie details, series seasons and episodes, and playback URLs. Most calls first
 * run ensureOpen, which checks the cancellation token and that close() has not cleared the
 * credentials. Network calls go through request or requestDecoded, which build the authenticated
 * query, map HTTP status to LiveError values and record metrics for each request class.
 * Categories, item records, one paging catalogue and the current series' episodes live in maps
 * guarded by the adapter lock. Callers must hand back the exact model instances they were given,
 * and observed() checks this by identity. Categories must be loaded before pages or imports, page
 * 0 before later pages, and a series hierarchy before its episodes can be played; capture/restore
 * pairs rebuild this state from opaque identities.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.media.live.providerHttpUri

import java.io.Reader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Validates the config at construction and uses `http` for every JSON request unless a native
 * connection factory is set for streaming imports. `artworkHttp` is only handed to the artwork
 * registry.
 */
public class XtreamLibraryAdapter(
    config: XtreamConfig,
    private val http: ProviderHttp = UrlConnectionProviderHttp(),
    artworkHttp: LibraryArtworkHttp = UrlConnectionLibraryArtworkHttp(),
) : LibraryRestorableAdapter, LibraryNativeCatalogueAdapter {
    // Optional connection source for the native catalogue transport.
    internal var nativeConnectionFactory: ((URI) -> HttpURLConnection)? = null
    // Cleared by close(), after which every operation fails.
    private var credentials: XtreamConfig? = config
    /**
     * Holds the artwork keys registered from row metadata; close() clears it.
     */
    private val artwork = LibraryArtworkRegistry(artworkHttp)
    /**
     * Collects per-request-class timing and success counts; metrics() returns a snapshot of it.
     */
    private val metrics = LibraryMetricsRecorder()
    /**
     * Keyed by public category id such as "movies:7". loadCategories replaces one kind's entries
     * at a time, and restoreCategory may add entries.
     */
    private val categories = LinkedHashMap<String, Category>()
    /**
     * Keyed by (public category id, public item id). Insertion order is used as recency:
     * retainCurrent moves a record to the end and trimItems evicts from the front.
     */
    private val items = LinkedHashMap<Pair<String, String>, Record>()
    /**
     * Immutable snapshot rebuilt by trimItems and reset by close, so hasItem can read it without
     * taking the lock.
     */
    @Volatile private var presentationItems: Map<Pair<String, String>, LibraryItem> =
        emptyMap()
    /**
     * In practice holds at most one entry, because loadPage page 0 clears it before inserting and
     * importCategory clears it too.
     */
    private val catalogues = LinkedHashMap<String, Catalogue>()
    /**
     * Only the episodes of the most recently loaded or restored series hierarchy, keyed by public
     * episode id; resolvePlayback and captureEpisode look episodes up here.
     */
    private val episodes = LinkedHashMap<String, Episode>()

    /**
     * Like every entry point below, lets cancellation and LiveFailure through unchanged and turns
     * any other exception, such as a URI parse error, into INVALID_RESPONSE.
     */
    init {
        try {
            // Reject base URLs with a query, a fragment or dot segments, and unusable credentials.
            checkSource(config)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    private fun checkSource(config: XtreamConfig) {
        val parsed = providerHttpUri(config.baseUrl)
        // The dot-segment test runs on the decoded path, and the encoded-character test runs on
        // the raw path ignoring case, so "%2f" and "%2F" both fail.
        val safePath = parsed.path.split('/').none { it == "." || it == ".." } &&
            !Regex("%(?:2f|5c|00)", RegexOption.IGNORE_CASE).containsMatchIn(parsed.rawPath ?: "")
        if (config.baseUrl.length > 2_048 || parsed.rawQuery != null ||
            parsed.rawFragment != null || !safePath
        ) {
            LibrarySafety.fail()
        }
        // Both values are later put into query strings and into playback URL paths, so both go
        // through the same checks.
        for (secret in listOf(config.username, config.password)) {
            if (secret.isBlank() || secret.toByteArray(Charsets.UTF_8).size > 4_096 ||
                secret.any { it < ' ' || it == '\u007F' }
            ) {
                LibrarySafety.fail()
            }
        }
    }

    override fun metrics(): LibraryProviderMetrics = metrics.snapshot()

    /**
     * Returns true only for the same instance the adapter handed out. An equal copy, or any item
     * after close(), returns false.
     */
    override fun hasItem(item: LibraryItem): Boolean =
        presentationItems[item.categoryId to item.id] === item

    /**
     * Rebuilds a search or favorite item from its public ids. Both ids must carry the kind prefix,
     * for example "movies:42" in category "movies:7". If favoriteLookup is set and the category is
     * not among the freshly loaded public ones, the item's details are fetched to find its real
     * category. If the category is public, the item is restored with unverified details through
     * restoreItem. Any other case fails with AUTHORIZATION.
     */
    @Synchronized internal fun restoreSearchItem(
        item: LibraryItem,
        cancellation: LiveCancellation,
        favoriteLookup: Boolean = false,
    ): LibraryItem {
        try {
            ensureOpen(cancellation)
            // Builds the same prefix that key() produces, for example "movies:" for
            // LibraryKind.MOVIES.
            val prefix = item.kind.name.lowercase() + ":"
            if (!item.id.startsWith(prefix) || !item.categoryId.startsWith(prefix)) {
                LibrarySafety.fail()
            }
            // The provider id must be a positive id, so "movies:0" or "movies:x" fails here.
            val providerId = LibrarySafety.id(item.id.removePrefix(prefix), positive = true)
            if (providerId == null) {
                LibrarySafety.fail()
            }
            // Refreshes the categories map for this kind, which both branches below rely on.
            val publicCategories = loadCategories(item.kind, cancellation)
            if (favoriteLookup && publicCategories.none { it.id == item.categoryId }) {
                // Movies use get_vod_info with vod_id, and series use get_series_info with
                // series_id. A response that is not a JSON object fails.
                val detail = request(
                    if (item.kind == LibraryKind.MOVIES) "get_vod_info" else "get_series_info",
                    mapOf((if (item.kind == LibraryKind.MOVIES) "vod_id" else "series_id") to providerId),
                    cancellation,
                ) as? JSONObject ?: LibrarySafety.fail()
                // For series this reads "info" twice, so movieData and info are the same object;
                // only movies have a separate movie_data.
                val movieData = detail.optJSONObject(if (item.kind == LibraryKind.MOVIES) "movie_data" else "info")
                val info = detail.optJSONObject("info") ?: movieData ?: LibrarySafety.fail()
                val payloadKey = if (item.kind == LibraryKind.MOVIES) "stream_id" else "series_id"
                // Each payload that carries the id key must name the same provider id. Every
                // payload must also pass the eligibility check, or the call fails with
                // AUTHORIZATION rather than INVALID_RESPONSE.
                listOfNotNull(movieData, info, detail).forEach { payload ->
                    if (payload.has(payloadKey) && !payload.isNull(payloadKey) &&
                        LibrarySafety.id(payload.opt(payloadKey), positive = true) != providerId
                    ) {
                        LibrarySafety.fail()
                    }
                    if (!LibrarySafety.eligible(payload)) {
                        throw LiveFailure(LiveError.AUTHORIZATION)
                    }
                }
                // Takes the category from the first payload with a parsable category_id. If none
                // has one, it scans the full listing for that kind.
                val categoryProviderId = listOfNotNull(movieData, info, detail).firstNotNullOfOrNull {
                    LibrarySafety.id(it.opt("category_id"))
                } ?: run {
                    val path = if (item.kind == LibraryKind.MOVIES) "get_vod_streams" else "get_series"
                    val source = request(path, emptyMap(), cancellation)
                    val candidate = LibrarySafety.rows(source, LibrarySafety.MAX_ROWS)
                        .filter { LibrarySafety.id(it.opt(payloadKey), positive = true) == providerId }
                    // Zero matching rows, or the same id listed twice, both fail.
                    if (candidate.size != 1) LibrarySafety.fail()
                    val row = candidate.single()
                    if (!LibrarySafety.eligible(row)) throw LiveFailure(LiveError.AUTHORIZATION)
                    LibrarySafety.id(row.opt("category_id")) ?: LibrarySafety.fail()
                }
                // The resolved category must be one of the public categories just loaded;
                // otherwise the item counts as not authorized.
                val category = publicCategories.firstOrNull {
                    it.id == key(item.kind, categoryProviderId)
                } ?: throw LiveFailure(LiveError.AUTHORIZATION)
                // The name comes from info's name or title, then from movie_data's, then from the
                // caller's name.
                val name = clean(LibrarySafety.first(info, "name", "title"), 256)
                    ?: movieData?.let { clean(LibrarySafety.first(it, "name", "title"), 256) }
                    ?: item.name
                // Fetched fields win one by one, and the caller's metadata fills only the gaps.
                val metadata = withFallback(metadata(info), item.metadata)
                val public = LibraryItem(item.id, name, category.id, item.kind, metadata)
                // Stores the fetched metadata as the record's details, so later loadDetails calls
                // return it without another request. Series records get no container extension.
                retainCurrent(
                    Record(
                        public,
                        providerId,
                        categoryProviderId,
                        if (item.kind == LibraryKind.MOVIES) {
                            extension(movieData?.opt("container_extension"))
                        } else {
                            null
                        },
                        metadata,
                    ),
                )
                trimItems()
                return public
            }
            // The category is public, so its provider id is taken from the categoryId suffix. The
            // identity is built here and checked by restoreItem. With detailsVerified false, no
            // details are kept.
            if (publicCategories.any { it.id == item.categoryId }) {
                val categoryProviderId = LibrarySafety.id(
                    item.categoryId.removePrefix(prefix),
                ) ?: LibrarySafety.fail()
                val itemPayload = JSONObject()
                    .put("providerId", providerId)
                    .put("categoryId", categoryProviderId)
                    .put("detailsVerified", false)
                return restoreItem(
                    item,
                    identity("item", itemPayload),
                    null,
                )
            }
            throw LiveFailure(LiveError.AUTHORIZATION)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Fetches the kind's category list. Each row needs a category_id, and a repeated id is allowed
     * only with an identical model. The stored map is changed only after the whole list parses and
     * the adapter is still open, so a failure leaves the previous categories in place.
     */
    @Synchronized override fun loadCategories(
        kind: LibraryKind,
        cancellation: LiveCancellation,
    ): List<LibraryCategory> {
        try {
            val action = if (kind == LibraryKind.MOVIES) "get_vod_categories" else "get_series_categories"
            val rows = LibrarySafety.rows(request(action, emptyMap(), cancellation), LibrarySafety.MAX_CATEGORIES)
            val loaded = LinkedHashMap<String, Category>()
            rows.forEach {
                cancellation.throwIfCancelled()
                val providerId = LibrarySafety.id(it.opt("category_id")) ?: LibrarySafety.fail()
                // Uses the kind-prefixed key, and an empty name when the provider name is missing
                // or rejected by clean.
                val category = LibraryCategory(key(kind, providerId), name(it.opt("category_name")), kind)
                // put returns the earlier Category for the same id. For example, rows with id 5
                // named "A" and then "B" fail.
                if (loaded.put(category.id, Category(category, providerId))?.model.let { old ->
                    old != null && old != category
                }) LibrarySafety.fail()
            }
            ensureOpen(cancellation)
            // Replaces only this kind's entries; categories of the other kind stay.
            categories.entries.removeAll { it.value.model.kind == kind }
            categories.putAll(loaded)
            return loaded.values.map { it.model }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Page 0 fetches the whole listing for the category and keeps it as a Catalogue; later pages
     * slice that stored array and must be requested in strict order. With PAGE_SIZE P and 2.5P
     * rows, page 0 returns rows 0 to P-1 with next page 1. Page 2 returns the last half with no
     * next page, and the total is 2.5P.
     */
    @Synchronized override fun loadPage(
        category: LibraryCategory,
        page: Int,
        cancellation: LiveCancellation,
    ): LibraryPage {
        try {
            ensureOpen(cancellation)
            // The caller's category must equal the stored model, so a renamed or unloaded category
            // fails.
            val internal = categories[category.id]?.takeIf { it.model == category }
                ?: LibrarySafety.fail()
            // Pages outside 0 until MAX_PAGES fail as LIMIT, not as INVALID_RESPONSE.
            if (page !in 0 until LibrarySafety.MAX_PAGES) throw LiveFailure(LiveError.LIMIT)
            val active = if (page == 0) {
                val action = if (category.kind == LibraryKind.MOVIES) "get_vod_streams" else "get_series"
                val raw = request(action, mapOf("category_id" to internal.providerId), cancellation)
                val rows = raw as? JSONArray ?: LibrarySafety.fail()
                // A listing over a million rows is refused before any record is built.
                if (rows.length() > 1_000_000) throw LiveFailure(LiveError.LIMIT)
                ensureOpen(cancellation)
                // Drops this category's records and any existing cursor. The new Catalogue gets a
                // fresh nonce, so cursors captured earlier no longer match.
                items.keys.removeAll { it.first == category.id }
                catalogues.clear()
                Catalogue(rows).also { catalogues[category.id] = it }
            } else {
                // Any other page, whether skipped, repeated or with no catalogue, fails. Repeating
                // a page fails because nextPage has already moved on.
                catalogues[category.id]?.takeIf { it.nextPage == page } ?: LibrarySafety.fail()
            }
            val offset = page * LibrarySafety.PAGE_SIZE
            // An offset equal to the length is allowed, so an empty listing still returns an empty
            // page 0.
            if (offset > active.rows.length()) LibrarySafety.fail()
            val records = LinkedHashMap<String, Record>()
            for (index in offset until minOf(offset + LibrarySafety.PAGE_SIZE, active.rows.length())) {
                cancellation.throwIfCancelled()
                val row = active.rows.optJSONObject(index) ?: LibrarySafety.fail()
                val record = catalogueRecord(internal, row)
                // The same id twice within a page is allowed only if both rows give the same model
                // and extension.
                if (records.put(record.model.id, record)?.let { old ->
                    old.model != record.model || old.extension != record.extension
                }
                    == true
                ) {
                    LibrarySafety.fail()
                }
            }
            // Each record is moved to the newest position before trimming, so the page just
            // returned survives eviction.
            records.values.forEach(::retainCurrent)
            trimItems()
            val nextOffset = offset + LibrarySafety.PAGE_SIZE
            // Advances even on the last page; the returned next page is null in that case because
            // nextOffset is not below the length.
            active.nextPage = page + 1
            return LibraryPage(
                records.values.map { it.model },
                active.nextPage.takeIf { nextOffset < active.rows.length() },
                active.rows.length(),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Streams a whole category to onBatch instead of paging it. The category check and cursor
     * reset happen under the lock, but the download runs outside it so other calls are not
     * blocked. consumeNative takes the lock again for each batch. Without a custom connection
     * factory, a non-default ProviderHttp uses the buffered path and the default one uses the
     * streaming transport.
     */
    override fun importCategory(
        category: LibraryCategory,
        cancellation: LiveCancellation,
        onBatch: (LibraryNativeBatch) -> Unit,
    ): LibraryNativeImportResult {
        try {
            val internal = synchronized(this) {
                ensureOpen(cancellation)
                val selected = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
                // A native import invalidates any lazy paging cursor.
                catalogues.clear()
                selected
            }
            val action = if (category.kind == LibraryKind.MOVIES) {
                "get_vod_streams"
            } else {
                "get_series"
            }
            val measurement = NativeCatalogueMeasurement()
            // Buffered fallback: the whole body arrives as a String through requestDecoded and is
            // parsed through a StringReader, so HTTP time is known only in whole milliseconds.
            if (http !is UrlConnectionProviderHttp && nativeConnectionFactory == null) {
                return requestDecoded(
                    action,
                    mapOf("category_id" to internal.providerId),
                    cancellation,
                ) { text, header ->
                    val cpuStart = System.nanoTime()
                    // `header` is the HTTP time in milliseconds from requestDecoded; multiplying
                    // by 1,000,000 stores it as nanoseconds.
                    measurement.headerNanos = header * 1_000_000L
                    measurement.responseBytes = text.toByteArray(Charsets.UTF_8).size.toLong()
                    val loaded = StringReader(text).use {
                        consumeNative(it, internal, cancellation, measurement, onBatch)
                    }
                    // Parse time is the elapsed CPU-side time minus the time spent in onBatch,
                    // clamped at zero.
                    LibraryNativeImportResult(
                        records = loaded.records,
                        batches = loaded.batches,
                        httpMilliseconds = header,
                        parseMilliseconds = ((System.nanoTime() - cpuStart) -
                            loaded.callbackNanos)
                            .coerceAtLeast(0L) / 1_000_000L,
                        telemetry = measurement.snapshot(),
                    )
                }
            }
            // Streaming path: builds the same player_api.php URL as requestDecoded, with
            // parameters in the same order, but reads the body through XtreamCatalogueTransport.
            val config = ensureOpen(cancellation)
            val parameters = linkedMapOf(
                "username" to config.username,
                "password" to config.password,
                "action" to action,
                "category_id" to internal.providerId,
            )
            val url = config.baseUrl.trimEnd('/') + "/player_api.php?" +
                parameters.entries.joinToString("&") { (name, value) ->
                    "${LibrarySafety.encode(name)}=${LibrarySafety.encode(value)}"
                }
            val requestTelemetry = LibraryRequestMeasurement()
            // Uses the injected connection factory when one is set, and otherwise the transport's
            // own connections.
            val transport = nativeConnectionFactory?.let {
                XtreamCatalogueTransport(measurement, it)
            } ?: XtreamCatalogueTransport(measurement)
            val cpuStart = System.nanoTime()
            var succeeded = false
            try {
                val result = transport.read(url, cancellation) {
                    consumeNative(it, internal, cancellation, measurement, onBatch)
                }
                // Checked again after the read, so a close() during the download becomes a failure
                // rather than a result.
                ensureOpen(cancellation)
                succeeded = true
                // HTTP time comes from the transport. Parse time subtracts both the request time
                // and the onBatch time from the elapsed time.
                return LibraryNativeImportResult(
                    records = result.records,
                    batches = result.batches,
                    httpMilliseconds = transport.requestNanos / 1_000_000L,
                    parseMilliseconds = ((System.nanoTime() - cpuStart) -
                        transport.requestNanos - result.callbackNanos).coerceAtLeast(0L) /
                        1_000_000L,
                    telemetry = measurement.snapshot(),
                )
            } finally {
                // Runs whether or not the read threw, so every streaming import is recorded under
                // CATALOGUE with its success flag.
                requestTelemetry.recordStreamingHttp(transport.requestNanos)
                metrics.record(
                    LibraryRequestClass.CATALOGUE,
                    requestTelemetry,
                    succeeded,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Pulls rows one by one from XtreamCatalogueReader, turns them into records, and publishes
     * them in batches: a first batch of 32 rows, then batches of 500. Each publish stores the
     * records under the lock and then calls onBatch outside it. The time spent in callbacks is
     * added up so callers can exclude it from parse time.
     */
    private fun consumeNative(
        reader: Reader,
        selected: Category,
        cancellation: LiveCancellation,
        measurement: NativeCatalogueMeasurement,
        onBatch: (LibraryNativeBatch) -> Unit,
    ): NativeReadResult {
        try {
            val source = XtreamCatalogueReader(
                reader,
                cancellation,
                measurement = measurement,
            )
            // Keyed by public item id, so a repeated row within one batch collapses into one
            // entry.
            val batch = LinkedHashMap<String, Record>()
            var batches = 0
            var callbackNanos = 0L
            var publishedRecords = 0

            // Stores the pending records and trims the item maps under a lock, then hands the
            // models to the caller. Only the final batch, once the reader is complete, carries the
            // total count.
            fun publish() {
                val models = measurement.model {
                    val emitted = batch.values.map { it.model }
                    synchronized(this) {
                        ensureOpen(cancellation)
                        batch.values.forEach(::retainCurrent)
                        trimItems()
                    }
                    emitted
                }
                val callbackStart = System.nanoTime()
                try {
                    onBatch(
                        LibraryNativeBatch(
                            models,
                            batches,
                            source.count.takeIf { source.complete },
                            source.complete,
                            measurement.snapshot(),
                        ),
                    )
                } finally {
                    callbackNanos += (System.nanoTime() - callbackStart)
                        .coerceAtLeast(0L)
                }
                // Checked after the callback, so a cancel requested during onBatch stops the
                // import before the next row.
                cancellation.throwIfCancelled()
                // Incremented only after the callback, so the first batch is delivered with index
                // 0.
                batches += 1
                publishedRecords = source.count
                batch.clear()
            }

            // If the reader reports completion before any row is read, one empty final batch is
            // still published, so the caller always sees completion.
            if (source.complete) publish()
            while (!source.complete) {
                cancellation.throwIfCancelled()
                // A null row while the reader is not complete means the stream ended early, and
                // the import fails.
                val row = source.next() ?: LibrarySafety.fail()
                measurement.model {
                    val record = catalogueRecord(selected, row)
                    // A repeated id within the current batch must give the same model and
                    // extension.
                    if (batch.put(record.model.id, record)?.let { previous ->
                            previous.model != record.model ||
                                previous.extension != record.extension
                        } == true
                    ) {
                        LibrarySafety.fail()
                    }
                }
                // The first batch is kept small so that results show up early.
                val target = if (batches == 0) NATIVE_FIRST_BATCH_SIZE else NATIVE_BATCH_SIZE
                // For example, the first publish happens when the count reaches 32 and the next
                // one at 532 (32 + 500). Completion flushes whatever remains.
                if (source.complete || source.count - publishedRecords >= target) publish()
            }
            return NativeReadResult(source.count, batches, callbackNanos)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Turns one listing row into a Record for the selected category. If the row has a category_id
     * or stream_type, it must match the selected category and its kind ("movie" or "series"). The
     * id comes from stream_id for movies and series_id for series and must be positive. For
     * example, a movie row with stream_id 42 becomes "movies:42".
     */
    private fun catalogueRecord(selected: Category, row: JSONObject): Record {
        val category = selected.model
        if (row.has("category_id") && !row.isNull("category_id") &&
            LibrarySafety.id(row.opt("category_id")) != selected.providerId
        ) {
            LibrarySafety.fail()
        }
        if (row.has("stream_type") && !row.isNull("stream_type") &&
            row.opt("stream_type") !=
            if (category.kind == LibraryKind.MOVIES) "movie" else "series"
        ) {
            LibrarySafety.fail()
        }
        val providerId = LibrarySafety.id(
            row.opt(if (category.kind == LibraryKind.MOVIES) "stream_id" else "series_id"),
            positive = true,
        ) ?: LibrarySafety.fail()
        // metadata(row) also registers the row's artwork, so building a record has that side
        // effect.
        val item = LibraryItem(
            key(category.kind, providerId),
            name(row.opt("name")),
            category.id,
            category.kind,
            metadata(row),
        )
        return Record(
            item,
            providerId,
            selected.providerId,
            extension(row.opt("container_extension")),
        )
    }

    /**
     * Series details come from hierarchy(), which fetches get_series_info and sets record.details.
     * Movie details come from one get_vod_info call. In both cases the result is cached on the
     * record and later calls make no request. If no details are stored, the item's own metadata is
     * returned.
     */
    @Synchronized override fun loadDetails(
        item: LibraryItem,
        cancellation: LiveCancellation,
    ): LibraryDetails {
        try {
            val record = observed(item, cancellation)
            if (item.kind == LibraryKind.SERIES && record.details == null) hierarchy(record, cancellation)
            else if (record.details == null) {
                val detail = request(
                    "get_vod_info",
                    mapOf("vod_id" to record.providerId),
                    cancellation,
                ) as? JSONObject ?: LibrarySafety.fail()
                val movieData = detail.optJSONObject("movie_data")
                // The id is compared only when movie_data carries a stream_id; a response without
                // one is accepted.
                if (movieData?.has("stream_id") == true &&
                    LibrarySafety.id(movieData.opt("stream_id"), positive = true) != record.providerId
                ) {
                    LibrarySafety.fail()
                }
                val infoObject = detail.optJSONObject("info") ?: movieData ?: LibrarySafety.fail()
                val detailed = withFallback(metadata(infoObject), item.metadata)
                record.details = detailed
                // Keeps the container extension from the listing when the detail response has
                // none.
                record.extension = extension(movieData?.opt("container_extension")) ?: record.extension
            }
            return LibraryDetails(item, record.details ?: item.metadata)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Only series items pass. The hierarchy is fetched once and then served from the record.
     */
    @Synchronized override fun loadSeasons(series: LibraryItem, cancellation: LiveCancellation): List<LibrarySeason> {
        try {
            if (series.kind != LibraryKind.SERIES) LibrarySafety.fail()
            return hierarchy(observed(series, cancellation), cancellation).seasons
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Returns one season's episodes. If the cached hierarchy lacks episodes for this season, it is
     * dropped and fetched again. That happens after restoreSeasons (no episodes) or after
     * restoreEpisodes for another season. The season must equal one in the resulting hierarchy.
     */
    @Synchronized override fun loadEpisodes(
        series: LibraryItem,
        season: LibrarySeason,
        cancellation: LiveCancellation,
    ): List<LibraryEpisode> {
        try {
            if (series.kind != LibraryKind.SERIES) LibrarySafety.fail()
            val record = observed(series, cancellation)
            if (record.hierarchy?.episodes?.containsKey(season.id) == false) record.hierarchy = null
            val hierarchy = hierarchy(record, cancellation)
            if (hierarchy.seasons.none { it == season }) LibrarySafety.fail()
            return hierarchy.episodes[season.id].orEmpty().map { it.model }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Loads details first when missing, because get_vod_info may supply the container extension.
     * Without an extension, playback fails with UNSUPPORTED.
     */
    @Synchronized override fun resolvePlayback(movie: LibraryItem, cancellation: LiveCancellation): PlaybackSource {
        try {
            if (movie.kind != LibraryKind.MOVIES) LibrarySafety.fail()
            val record = observed(movie, cancellation)
            if (record.details == null) loadDetails(movie, cancellation)
            return playback("movie", record.providerId, record.extension, movie.id, cancellation)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Only episodes in the current episodes map, as the exact instances handed out, can be played.
     * Episodes of a series loaded earlier fail once another series' hierarchy replaces them.
     */
    @Synchronized override fun resolvePlayback(
        episode: LibraryEpisode,
        cancellation: LiveCancellation,
    ): PlaybackSource {
        try {
            ensureOpen(cancellation)
            val record = episodes[episode.id] ?: LibrarySafety.fail()
            if (record.model !== episode) LibrarySafety.fail()
            return playback("series", record.providerId, record.extension, episode.id, cancellation)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Clearing the credentials makes every later ensureOpen throw CANCELLED. Requests already in
     * progress fail at their next ensureOpen.
     */
    @Synchronized override fun close() {
        credentials = null
        categories.clear(); items.clear(); catalogues.clear(); episodes.clear()
        artwork.clear()
        presentationItems = emptyMap()
    }

    /**
     * The lock is held only around the open checks, not during the artwork fetch. A close() during
     * the fetch turns the loaded bytes into a failure.
     */
    override fun loadArtwork(key: String, cancellation: LiveCancellation): ByteArray? {
        try {
            synchronized(this) { ensureOpen(cancellation) }
            val value = artwork.load(key, cancellation)
            synchronized(this) { ensureOpen(cancellation) }
            return value
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * A fresh LiveCancellation is used, so only the closed state can stop this call. The identity
     * stores only the provider id of a category that is currently loaded.
     */
    @Synchronized override fun captureCategory(category: LibraryCategory): LibraryPrivateIdentity {
        try {
            ensureOpen(LiveCancellation())
            val value = categories[category.id]?.takeIf { it.model == category }
            if (value == null) LibrarySafety.fail()
            return identity("category", JSONObject().put("providerId", value.providerId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * The id must equal the key built from the stored provider id, and the name must already be
     * clean. An existing entry can always be replaced, but a new one is added only while fewer
     * than 4,000 categories are held; otherwise the call fails with LIMIT.
     */
    @Synchronized override fun restoreCategory(
        category: LibraryCategory,
        identity: LibraryPrivateIdentity,
    ): LibraryCategory {
        try {
            ensureOpen(LiveCancellation())
            val providerId = LibrarySafety.id(read(identity, "category").opt("providerId")) ?: LibrarySafety.fail()
            if (category.id != key(category.kind, providerId) || name(category.name) != category.name) LibrarySafety.fail()
            if (categories.containsKey(category.id) || categories.size < 4_000)
                categories[category.id] = Category(category, providerId)
            else throw LiveFailure(LiveError.LIMIT)
            return category
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Stores whether details were loaded, but not the details; restoreItem expects the caller to
     * supply them again.
     */
    @Synchronized override fun captureItem(item: LibraryItem): LibraryPrivateIdentity {
        try {
            val record = observed(item, LiveCancellation())
            return identity("item", JSONObject().put("providerId", record.providerId)
                .put("categoryId", record.categoryProviderId)
                .put("extension", record.extension)
                .put("detailsVerified", record.details != null))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Checks that the item's ids are the keys of the stored provider ids, that its name is already
     * clean, and that its metadata (and any supplied details) pass verifyMetadata. The supplied
     * details are kept only if the identity was captured with detailsVerified true.
     */
    @Synchronized override fun restoreItem(
        item: LibraryItem,
        identity: LibraryPrivateIdentity,
        details: LibraryMetadata?,
    ): LibraryItem {
        try {
            ensureOpen(LiveCancellation())
            val value = read(identity, "item")
            val providerId = LibrarySafety.id(value.opt("providerId"), positive = true) ?: LibrarySafety.fail()
            val categoryProviderId = LibrarySafety.id(value.opt("categoryId")) ?: LibrarySafety.fail()
            if (item.id != key(item.kind, providerId) ||
                item.categoryId != key(item.kind, categoryProviderId) ||
                name(item.name) != item.name
            ) LibrarySafety.fail()
            LibraryIdentityCodec.verifyMetadata(
                item.metadata,
                ::clean,
            )
            if (details != null) LibraryIdentityCodec.verifyMetadata(
                details,
                ::clean,
            )
            retainCurrent(
                Record(
                    item,
                    providerId,
                    categoryProviderId,
                    extension(value.opt("extension")),
                    if (value.optBoolean("detailsVerified", false)) details else null,
                ),
            )
            trimItems()
            return item
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * The season must be in the series' cached hierarchy, so seasons cannot be captured before
     * loadSeasons or restoreSeasons.
     */
    @Synchronized override fun captureSeason(
        series: LibraryItem,
        season: LibrarySeason,
    ): LibraryPrivateIdentity {
        try {
            val record = observed(series, LiveCancellation())
            if (series.kind != LibraryKind.SERIES || record.hierarchy?.seasons?.contains(season) != true) LibrarySafety.fail()
            return identity("season", JSONObject().put("seriesId", record.providerId)
                .put("number", season.number))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Rebuilds a series' season list without fetching. Each identity must name this series and
     * give a season number n, and the season's id must be "<series id>:season:n", for example
     * "series:9:season:2". Repeated numbers fail. All episodes and all other hierarchies are
     * cleared. The restored hierarchy has no episodes, so loadEpisodes will fetch them.
     */
    @Synchronized override fun restoreSeasons(
        series: LibraryItem,
        seasons: List<Pair<LibrarySeason, LibraryPrivateIdentity>>,
    ): List<LibrarySeason> {
        try {
            val record = observed(series, LiveCancellation())
            // Allows at most 2,000 seasons.
            if (series.kind != LibraryKind.SERIES || seasons.size > 2_000) LibrarySafety.fail()
            val restored = LinkedHashMap<Int, LibrarySeason>()
            seasons.forEach { (season, identityBytes) ->
                val value = read(identityBytes, "season")
                val number = LibrarySafety.number(value.opt("number")) ?: LibrarySafety.fail()
                // seriesId is compared as the stored JSON value against the string provider id. A
                // name must be either empty or already clean.
                if (value.opt("seriesId") != record.providerId ||
                    season.id != "${series.id}:season:$number" ||
                    season.number != number || (season.name.isNotEmpty() &&
                        clean(season.name, 256) != season.name) ||
                    restored.put(number, season) != null
                ) LibrarySafety.fail()
            }
            episodes.clear()
            items.values.forEach { it.hierarchy = null }
            // Returned in ascending season number order, whatever order the caller used.
            val values = restored.toSortedMap().values.toList()
            record.hierarchy = Hierarchy(values, emptyMap())
            return values
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Only an episode currently held, as the exact instance, can be captured.
     */
    @Synchronized override fun captureEpisode(episode: LibraryEpisode): LibraryPrivateIdentity {
        try {
            ensureOpen(LiveCancellation())
            val record = episodes[episode.id]?.takeIf { it.model === episode } ?: LibrarySafety.fail()
            return identity("episode", JSONObject().put("providerId", record.providerId)
                .put("seriesId", record.seriesProviderId)
                .put("extension", record.extension))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Needs the series' hierarchy (loaded or restored) to contain the season. Each episode id must
     * be "<series id>:episode:<provider id>", for example "series:9:episode:77". Its season fields
     * must match, and a missing episode number counts as 0. The episodes map and the hierarchy's
     * episode table are replaced with only this season.
     */
    @Synchronized override fun restoreEpisodes(
        series: LibraryItem,
        season: LibrarySeason,
        episodes: List<Pair<LibraryEpisode, LibraryPrivateIdentity>>,
    ): List<LibraryEpisode> {
        try {
            val record = observed(series, LiveCancellation())
            val hierarchy = record.hierarchy ?: LibrarySafety.fail()
            if (series.kind != LibraryKind.SERIES || season !in hierarchy.seasons || episodes.size > LibrarySafety.MAX_EPISODES) {
                LibrarySafety.fail()
            }
            val restored = LinkedHashMap<String, Episode>()
            episodes.forEach { (episode, identityBytes) ->
                val value = read(identityBytes, "episode")
                val providerId = LibrarySafety.id(
                    value.opt("providerId"),
                    positive = true,
                ) ?: LibrarySafety.fail()
                if (value.opt("seriesId") != record.providerId ||
                    episode.id != "${series.id}:episode:$providerId" ||
                    episode.seasonId != season.id || episode.seasonNumber != season.number ||
                    (episode.episodeNumber ?: 0) < 0 || episode.name.isNotEmpty() &&
                    clean(episode.name, 256) != episode.name
                ) LibrarySafety.fail()
                LibraryIdentityCodec.verifyMetadata(
                    episode.metadata,
                    ::clean,
                )
                if (restored.put(
                        episode.id,
                        Episode(
                            episode,
                            providerId,
                            record.providerId,
                            extension(value.opt("extension")),
                        ),
                    ) != null
                ) LibrarySafety.fail()
            }
            // Sorted with RestoreEpisodeNumberComparator, with RestoreProviderIdTieBreaker
            // breaking ties.
            val values = restored.values.sortedWith(RestoreProviderIdTieBreaker(RestoreEpisodeNumberComparator()))
            this.episodes.clear()
            this.episodes.putAll(restored)
            record.hierarchy = Hierarchy(hierarchy.seasons, mapOf(season.id to values))
            return values.map { it.model }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Delegates to the registry; a null result means no identity is available for that key.
     */
    @Synchronized override fun captureArtwork(key: String): LibraryPrivateIdentity? {
        try {
            ensureOpen(LiveCancellation())
            return artwork.capture(key)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * The URL check rejects any restored URL that contains the current username or password.
     */
    @Synchronized override fun restoreArtwork(
        key: String,
        identity: LibraryPrivateIdentity,
    ): Boolean {
        try {
            ensureOpen(LiveCancellation())
            return artwork.restore(key, identity) { url ->
                !LibraryArtworkRegistry.containsPrivateValue(
                    url,
                    listOfNotNull(
                        credentials?.username,
                        credentials?.password,
                    ),
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Returns null when the category has no paging catalogue. Otherwise the cursor records the
     * category, kind, catalogue nonce and next page.
     */
    @Synchronized override fun captureCursor(category: LibraryCategory): LibraryPrivateIdentity? {
        try {
            ensureOpen(LiveCancellation())
            val value = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
            val catalogue = catalogues[category.id] ?: return null
            return identity("cursor", JSONObject().put("categoryId", value.providerId)
                .put("kind", category.kind.name).put("nonce", catalogue.nonce)
                .put("next", catalogue.nextPage))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Does not rebuild paging. It only reports whether the captured cursor still matches the live
     * catalogue. A fresh page 0, an import or close() changes or removes the catalogue and gives
     * false, while a malformed or foreign cursor fails.
     */
    @Synchronized override fun restoreCursor(category: LibraryCategory, identity: LibraryPrivateIdentity): Boolean {
        try {
            ensureOpen(LiveCancellation())
            val value = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
            val payload = read(identity, "cursor")
            val next = LibrarySafety.number(payload.opt("next")) ?: LibrarySafety.fail()
            if (payload.opt("categoryId") != value.providerId ||
                payload.opt("kind") != category.kind.name || next !in 1..10_000) LibrarySafety.fail()
            // The nonce is read with a 36-character limit, the length of the UUID string Catalogue
            // generates.
            val nonce = LibraryIdentityCodec.string(payload, "nonce", 36)
            val catalogue = catalogues[category.id]
            return catalogue != null && catalogue.nonce == nonce && catalogue.nextPage == next
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Tags each identity with the "xtream" provider and a type string; read passes the same pair
     * back to the codec.
     */
    private fun identity(type: String, value: JSONObject): LibraryPrivateIdentity =
        LibraryIdentityCodec.write("xtream", type, value)

    private fun read(identity: LibraryPrivateIdentity, type: String): JSONObject =
        LibraryIdentityCodec.read(identity, "xtream", type)

    /**
     * Removing before inserting moves an existing key to the end of the LinkedHashMap; a plain put
     * would keep its old, older position.
     */
    private fun retainCurrent(record: Record) {
        val identity = record.model.categoryId to record.model.id
        items.remove(identity)
        items[identity] = record
    }

    /**
     * Keeps records from at most four categories by dropping the whole category of the oldest
     * entry, then keeps at most 2,000 records by dropping the oldest. For example, with records
     * from five categories, the category of the first key goes. The hasItem snapshot is rebuilt at
     * the end, including when nothing was evicted.
     */
    private fun trimItems() {
        while (items.keys.map { it.first }.distinct().size > 4) {
            items.keys.first().first.let { oldest -> items.keys.removeAll { it.first == oldest } }
        }
        while (items.size > 2_000) items.remove(items.keys.first())
        presentationItems = items.mapValues { it.value.model }
    }

    /**
     * Returns the cached hierarchy, or fetches get_series_info and parses "episodes" as an object
     * mapping season numbers to arrays of episode rows. Episode totals are capped across all
     * seasons, and an episode id may appear only once across seasons. Only after the whole parse
     * does it replace the episodes map, clear every other item's hierarchy and set this record's
     * details. As a result, one series' episodes are held at a time.
     */
    private fun hierarchy(record: Record, cancellation: LiveCancellation): Hierarchy {
        record.hierarchy?.let { return it }
        val detail = request("get_series_info", mapOf("series_id" to record.providerId), cancellation)
            as? JSONObject ?: LibrarySafety.fail()
        val seasonPayload = detail.optJSONObject("episodes") ?: run {
            // An empty array stands for no seasons; anything else that is not an object fails.
            val episodesArray = detail.optJSONArray("episodes")
            if (episodesArray?.length() == 0) JSONObject() else LibrarySafety.fail()
        }
        var total = 0
        val nextEpisodes = LinkedHashMap<String, List<Episode>>()
        val seasonsByNumber = LinkedHashMap<Int, LibrarySeason>()
        // The keys are copied into a list before the loop.
        seasonPayload.keys().asSequence().toList().forEach { raw ->
            cancellation.throwIfCancelled()
            val number = LibrarySafety.number(raw) ?: LibrarySafety.fail()
            // Seasons from the provider have empty names; only restored seasons carry one.
            val season = LibrarySeason("${record.model.id}:season:$number", "", number)
            if (seasonsByNumber.put(number, season) != null) LibrarySafety.fail()
            val rawRows = seasonPayload.optJSONArray(raw) ?: LibrarySafety.fail()
            // The running total is checked before the season's rows are parsed, so an oversized
            // season fails before any of its episodes are built.
            total += rawRows.length()
            if (total > LibrarySafety.MAX_EPISODES) throw LiveFailure(LiveError.LIMIT)
            val rows = LinkedHashMap<String, Episode>()
            LibrarySafety.rows(rawRows, LibrarySafety.MAX_EPISODES).forEach {
                cancellation.throwIfCancelled()
                val providerId = LibrarySafety.id(it.opt("id"), positive = true) ?: LibrarySafety.fail()
                val rowSeason = LibrarySafety.number(it.opt("season"))
                // A row's own season field, when present, must match the season key it is listed
                // under.
                if (rowSeason != null && rowSeason != number) LibrarySafety.fail()
                val model = LibraryEpisode(
                    "${record.model.id}:episode:$providerId",
                    clean(LibrarySafety.first(it, "title", "name"), 256).orEmpty(),
                    season.id,
                    number,
                    LibrarySafety.number(it, "episode_num", "episode_number"),
                    metadata(it),
                )
                if (rows.put(
                        model.id,
                        Episode(model, providerId, record.providerId, extension(it.opt("container_extension"))),
                    ) != null
                    || nextEpisodes.values.any { group -> group.any { it.model.id == model.id } }
                ) {
                    LibrarySafety.fail()
                }
            }
            // Sorted with EpisodeNumberComparator, with ProviderIdTieBreaker breaking ties.
            nextEpisodes[season.id] = rows.values.sortedWith(ProviderIdTieBreaker(EpisodeNumberComparator()))
        }
        // Checked after the network call and parsing but before any shared map changes, so a
        // close() mid-fetch leaves the state alone.
        ensureOpen(cancellation)
        episodes.clear()
        nextEpisodes.values.flatten().forEach { episodes[it.model.id] = it }
        items.values.forEach { if (it !== record) it.hierarchy = null }
        // Fetched info fields win, and the series' existing metadata fills gaps; without info the
        // existing metadata is stored unchanged.
        val detailed = detail.optJSONObject("info")?.let { withFallback(metadata(it), record.model.metadata) }
            ?: record.model.metadata
        record.details = detailed
        val seasons = seasonsByNumber.toSortedMap().values.toList()
        val nextHierarchy = Hierarchy(seasons, nextEpisodes)
        record.hierarchy = nextHierarchy
        return nextHierarchy
    }

    /**
     * Finds the record for an item the adapter handed out. The instance must be the same one, and
     * a record evicted by trimItems or cleared by close() fails.
     */
    private fun observed(item: LibraryItem, cancellation: LiveCancellation): Record {
        ensureOpen(cancellation)
        return items[item.categoryId to item.id]?.takeIf { it.model === item } ?: LibrarySafety.fail()
    }

    private fun playback(
        route: String,
        providerId: String,
        extension: String?,
        itemId: String,
        cancellation: LiveCancellation,
    ): PlaybackSource {
        val config = ensureOpen(cancellation)
        if (extension == null) throw LiveFailure(LiveError.UNSUPPORTED)
        return LibrarySafety.finite(
            config.baseUrl.trimEnd('/') + "/$route/" + LibrarySafety.encode(config.username) +
                "/" + LibrarySafety.encode(config.password) + "/$providerId.$extension",
            MediaProtocol.XTREAM,
            itemId,
        )
    }

    /**
     * Bounds the JSON text first, then requires exactly one top-level array or object with nothing
     * after it. A user_info.auth of 0, "0" or false becomes AUTHORIZATION.
     */
    private fun request(action: String, parameters: Map<String, String>, cancellation: LiveCancellation): Any {
        return requestDecoded(action, parameters, cancellation) { text, _ ->
            LibrarySafety.boundJson(text, cancellation)
            val root = JSONTokener(text).let { tokens ->
                val root = tokens.nextValue()
                // JSONTokener.nextClean returns the NUL character at end of input, so any other
                // character means trailing content.
                if (tokens.nextClean() != 0.toChar() || root !is JSONArray && root !is JSONObject) LibrarySafety.fail()
                root
            }
            if (root is JSONObject && (root.optJSONObject("user_info")?.opt("auth") in listOf(0, "0", false))) {
                throw LiveFailure(LiveError.AUTHORIZATION)
            }
            root
        }
    }

    /**
     * Sends one authenticated GET to player_api.php with username, password and action first, then
     * the extra parameters. 401 and 403 become AUTHORIZATION, and any other non-200 status becomes
     * PROVIDER. The decoder receives the body and the HTTP time in whole milliseconds.
     */
    private fun <T> requestDecoded(
        action: String,
        parameters: Map<String, String>,
        cancellation: LiveCancellation,
        decode: (String, Long) -> T,
    ): T {
        val config = ensureOpen(cancellation)
        val requestMetrics = LibraryRequestMeasurement()
        var succeeded = false
        try {
            val query = linkedMapOf(
                "username" to config.username,
                "password" to config.password,
                "action" to action,
            )
            query.putAll(parameters)
            val response = requestMetrics.http {
                http.execute(
                    config.baseUrl.trimEnd('/') + "/player_api.php?" +
                        query.entries.joinToString("&") { (name, value) ->
                            "${LibrarySafety.encode(name)}=${LibrarySafety.encode(value)}"
                        },
                    mapOf("Accept" to "application/json"),
                    cancellation,
                )
            }
            // Checked after the response arrives, so a close() during the request discards the
            // body.
            ensureOpen(cancellation)
            if (response.status in setOf(401, 403)) throw LiveFailure(LiveError.AUTHORIZATION)
            if (response.status != 200) throw LiveFailure(LiveError.PROVIDER)
            val decoded = decode(response.body, requestMetrics.httpNanos / 1_000_000L)
            succeeded = true
            return decoded
        } finally {
            // Every request is recorded under its class, whether it succeeded or not.
            metrics.record(
                when (action) {
                    "get_vod_categories", "get_series_categories" ->
                        LibraryRequestClass.CATEGORY
                    "get_vod_streams", "get_series" -> LibraryRequestClass.CATALOGUE
                    else -> LibraryRequestClass.DETAIL
                },
                requestMetrics,
                succeeded,
            )
        }
    }

    /**
     * Checks cancellation first and then the closed state, so a closed adapter reports CANCELLED.
     * It returns the config so callers build URLs from one consistent snapshot.
     */
    private fun ensureOpen(cancellation: LiveCancellation): XtreamConfig {
        cancellation.throwIfCancelled()
        return credentials ?: throw LiveFailure(LiveError.CANCELLED)
    }

    /**
     * Passes the current username and password to LibrarySafety.text along with the value and
     * length limit. After close() the list is empty.
     */
    internal fun clean(value: Any?, max: Int): String? =
        LibrarySafety.text(
            value,
            listOfNotNull(credentials?.username, credentials?.password),
            max,
        )

    private fun name(value: Any?): String = clean(value, 256).orEmpty()

    /**
     * Registers the row's artwork with a check that rejects any value containing the current
     * credentials; the registry's key replaces artworkKey.
     */
    private fun metadata(row: JSONObject): LibraryMetadata = LibrarySafety.metadata(row, ::clean).copy(
        artworkKey = artwork.register(row) { value -> !LibraryArtworkRegistry.containsPrivateValue(
            value,
            listOfNotNull(credentials?.username, credentials?.password),
        ) },
    )

    /**
     * Field by field, the first argument wins wherever it is not null.
     */
    private fun withFallback(value: LibraryMetadata, fallback: LibraryMetadata): LibraryMetadata = LibraryMetadata(
        value.plot ?: fallback.plot,
        value.year ?: fallback.year,
        value.durationSeconds ?: fallback.durationSeconds,
        value.rating ?: fallback.rating,
        value.genre ?: fallback.genre,
        value.cast ?: fallback.cast,
        value.director ?: fallback.director,
        value.artworkKey ?: fallback.artworkKey,
    )

    /**
     * A missing, JSON-null or empty value means no extension. Any other value must be a string of
     * 1 to 10 ASCII letters or digits, so "mkv" passes and "m.kv" or the number 4 fails.
     */
    private fun extension(value: Any?): String? {
        if (value == null || value == JSONObject.NULL || value == "") return null
        val text = value as? String ?: LibrarySafety.fail()
        return if (Regex("[A-Za-z0-9]{1,10}").matches(text)) text else LibrarySafety.fail()
    }

    /**
     * For example, MOVIES with id "42" gives "movies:42"; every public category and item id uses
     * this form.
     */
    private fun key(kind: LibraryKind, id: String): String = "${kind.name.lowercase()}:$id"

    /**
     * Pairs the public category model with the provider's id for it.
     */
    private class Category(val model: LibraryCategory, val providerId: String)
    /**
     * One fetched listing with a random nonce that identifies it to cursors. nextPage is the only
     * page loadPage will accept next.
     */
    private class Catalogue(
        val rows: JSONArray,
        val nonce: String = UUID.randomUUID().toString(),
        var nextPage: Int = 0,
    )
    /**
     * Seasons in ascending number order, and episode lists keyed by season id.
     */
    private class Hierarchy(val seasons: List<LibrarySeason>, val episodes: Map<String, List<Episode>>)
    internal class Episode(
        val model: LibraryEpisode,
        val providerId: String,
        val seriesProviderId: String,
        val extension: String?,
    )
    /**
     * extension, details and hierarchy change as details and hierarchies are loaded or dropped;
     * model and ids are fixed.
     */
    private class Record(
        val model: LibraryItem,
        val providerId: String,
        val categoryProviderId: String,
        var extension: String?,
        var details: LibraryMetadata? = null,
        var hierarchy: Hierarchy? = null,
    )

    /**
     * Row count, number of batches published and total time spent in onBatch.
     */
    private data class NativeReadResult(
        val records: Int,
        val batches: Int,
        val callbackNanos: Long,
    )

    /**
     * Batch size targets used by consumeNative: the first batch is small so rows show up quickly,
     * and later batches are larger.
     */
    companion object {
        const val NATIVE_FIRST_BATCH_SIZE = 32
        const val NATIVE_BATCH_SIZE = 500
    }

}
