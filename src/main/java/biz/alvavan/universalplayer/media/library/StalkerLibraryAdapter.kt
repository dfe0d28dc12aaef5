/*
 * Adapts a Stalker portal session to the library interface: categories, paged catalogue rows,
 * search, series seasons and episodes, and playback links, all fetched through
 * session.libraryRequest. Provider JSON is parsed into Row values, then wrapped as Item, Season
 * and Episode records. Later calls look these records up by the exact model instance they handed
 * out. Per-category Cursor objects carry paging state that nextPage advances and checks. Capture
 * and restore methods turn records into opaque identities and back, so a later session can rebuild
 * state without refetching. Public methods lock the adapter, check ensureOpen, and turn unexpected
 * exceptions into INVALID_RESPONSE.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.StalkerLiveAdapter

import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CancellationException

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * All cached state belongs to one session. After close() empties it, ensureOpen makes every later
 * call fail with CANCELLED.
 */
class StalkerLibraryAdapter(
    private val session: StalkerLiveAdapter,
    artworkHttp: LibraryArtworkHttp =
        UrlConnectionLibraryArtworkHttp()
) : LibraryRestorableAdapter {
    /**
     * parse registers each row's artwork here through session::libraryArtworkAllowed and stores the
     * returned key in the row metadata. loadArtwork, captureArtwork and restoreArtwork all go
     * through this registry.
     */
    private val artwork = LibraryArtworkRegistry(artworkHttp)

    /**
     * type is the provider list type, either "vod" or "series", and providerId is the raw value
     * sent as the "category" parameter. "*" marks the search pseudo-category built by searchPage
     * and restoreFavoriteItem.
     */
    private class Category(val model: LibraryCategory, val type: String, val providerId: String)
    /**
     * A parsed provider entry. inline holds the positive, distinct numbers from a "series" array,
     * command is the playback cmd (null when blank), and eligible comes from
     * LibrarySafety.eligible.
     */
    internal data class Row(val id: String, val name: String, val metadata: LibraryMetadata,
        val command: String?, val inline: List<Int>, val isSeries: Boolean,
        val seasonNumber: Int?, val episodeNumber: Int?, val eligible: Boolean) {
        // Hides every field, so printing or logging a Row never shows ids, names or commands.
        override fun toString(): String = "LibraryRecord([private provider fields redacted])"
    }
    /**
     * Ties a handed-out model to the row it was built from and to the provider category id used to
     * page it ("*" for search results).
     */
    private class Item(val model: LibraryItem, val type: String, val categoryProviderId: String,
        val row: Row)
    /**
     * Paging state for one category, and a temporary one inside allPages. nextPage is the next
     * provider page, count is how many rows have been counted against total, and complete stops
     * further loads.
     */
    private class Cursor {
        var nextPage = 0; var total: Int? = null; var count = 0; var complete = false
        /**
         * Set for categories under catalogue sync. nextPage then counts every row, and only an
         * empty page ends the walk.
         */
        var strict = false
        /**
         * Set for a walk resumed from cached rows by prepareLazyPage. The total and count checks
         * in nextPage are relaxed, and only an empty page ends the walk.
         */
        var lazy = false
        /**
         * Row id mapped to a digest of its command and a digest of its signature. It holds at most
         * 64 entries, oldest dropped first. It is used to spot rows repeated across pages and
         * commands that changed.
         */
        val recent = linkedMapOf<String, Pair<String, String>>()
        /**
         * Digest of a page's sorted row ids mapped to the page number where it first appeared. It
         * holds at most 10 entries.
         */
        val fingerprints = linkedMapOf<String, Int>()
    }
    /**
     * Per-kind search state. ids collects every row id seen so far, and fingerprints holds digests
     * of pages already returned. Both are used to reject a portal that keeps repeating results.
     */
    private class SearchCursor(val query: String) {
        var nextPage = 0
        var count = 0
        val fingerprints = mutableSetOf<String>()
        val ids = mutableSetOf<String>()
    }
    /**
     * What nextPage returns. rows holds only the fresh rows of the page, while providerItemCount
     * is the raw row count before deduplication.
     */
    private class Page(
        val rows: List<Row>,
        val next: Int?,
        val total: Int?,
        val providerPage: Int,
        val providerItemCount: Int,
        val providerMaxPageItems: Int?
    )

    /**
     * request() records every provider call here, successful or not, and metrics() returns a
     * snapshot of it.
     */
    private val metrics = LibraryMetricsRecorder()
    override fun metrics(): LibraryProviderMetrics = metrics.snapshot()

    private var closed = false
    /**
     * Keyed by model id. loadCategories replaces all entries of one kind at once; search,
     * restoreFavoriteItem and restoreCategory add single entries.
     */
    private val categories = linkedMapOf<String, Category>()
    /**
     * Keyed by (category id, item id) in insertion order. trimItems drops from the front, and
     * dropping a cursor's category also drops its items.
     */
    private val items = linkedMapOf<Pair<String, String>, Item>()
    /**
     * The third constructor argument turns on access order, so every get or put moves a key to the
     * end and keys.first() is the least recently used category. The eviction loops keep at most
     * four cursors.
     */
    private val cursors = LinkedHashMap<String, Cursor>(8, 0.75F, true)
    /**
     * Category ids passed to beginCatalogueSync, at most four, oldest dropped first. A cursor
     * created for one of them starts strict.
     */
    private val syncCategories = linkedSetOf<String>()
    /**
     * A read-only copy of items, republished after every change, so hasItem can be answered
     * without taking the adapter lock.
     */
    @Volatile private var presentationItems: Map<Pair<String, String>, LibraryItem> = emptyMap()
    /**
     * Matches by reference, so only the exact instance currently cached counts, not an equal copy.
     */
    override fun hasItem(item: LibraryItem): Boolean =
        presentationItems[item.categoryId to item.id] === item
    /**
     * One cursor per kind. A page 0 request always replaces it.
     */
    private val searchCursors = mutableMapOf<LibraryKind, SearchCursor>()
    /**
     * row is null for the synthetic "<series id>:episodes" season. directEpisodes keeps
     * episode-numbered rows that loadSeasons already fetched, so loadEpisodes can use them without
     * a second request.
     */
    private class Season(
        val model: LibrarySeason,
        val series: Item,
        val row: Row?,
        val directEpisodes: List<Row>? = null
    )
    /**
     * inlineNumber is set for episodes taken from a row's inline list. In that case row is the
     * season or series row the number came from.
     */
    private class Episode(
        val model: LibraryEpisode,
        val season: Season,
        val row: Row,
        val inlineNumber: Int?
    )
    /**
     * The series whose seasons are cached in `seasons`. loadSeasons returns the cached list when
     * asked again for this same instance.
     */
    private var selectedSeries: Item? = null
    /**
     * The season id whose episodes are cached in `episodes`. It is cleared whenever the season
     * cache is rebuilt.
     */
    private var restoredEpisodesSeason: String? = null
    private val seasons = linkedMapOf<String, Season>()
    private val episodes = linkedMapOf<String, Episode>()

    /**
     * Finds a saved item again. It first searches the portal by the item's name, up to ten pages,
     * for a row whose derived id equals item.id; a hit is registered under the search category and
     * returned with the fresh name and metadata. Otherwise it reloads the categories and pages
     * through the saved category, up to 20 pages. A missing category gives AUTHORIZATION, and an
     * item not found gives INVALID_RESPONSE.
     */
    @Synchronized
    internal fun restoreFavoriteItem(
        item: LibraryItem,
        cancellation: LiveCancellation
    ): LibraryItem { return try {
        ensureOpen(cancellation)
        // Ids have the form "<kind>:<type>:<encoded provider id>", for example "movies:vod:…".
        // limit = 3 keeps any colons of the encoded part inside parts[2].
        val parts = item.id.split(':', limit = 3)
        if (parts.size != 3 || parts[0] != item.kind.name.lowercase() ||
            parts[1] !in setOf("vod", "series") ||
            item.kind == LibraryKind.MOVIES && parts[1] != "vod"
        ) LibrarySafety.fail()
        // Trimmed and cut to 80 characters. The search runs only for at least 3 characters without
        // control characters, the same limits searchPage enforces.
        val type = parts[1]; val needle = item.name.trim().take(80)
        if (needle.length >= 3 && needle.none(Char::isISOControl)) {
            try {
                val seen = LinkedHashSet<String>()
                for (page in 0 until 10) {
                    // Provider pages are requested as 0, 2, 3, … and page 1 is never asked for,
                    // matching searchPage. Loop index 0 maps to 0, 1 to 2, 2 to 3.
                    val providerPage = if (page == 0) 0 else page + 1
                    val root = request(type, "get_ordered_list", mapOf(
                        "category" to "*", "search" to needle, "movie_id" to "0",
                        "season_id" to "0", "episode_id" to "0",
                        "p" to providerPage.toString()
                    ), cancellation)
                    val rows = LibrarySafety.rows(root, 100).map(::parse)
                    val fingerprint = LibraryIdentityCodec.digest(
                        rows.map(Row::id).sorted().joinToString("\n")
                    )
                    // Stops on an empty page, or when the set of ids is identical to a page
                    // already seen, so a portal that keeps returning the same page cannot loop
                    // here.
                    if (rows.isEmpty() || !seen.add(fingerprint)) break
                    // Uses the same shape rules as pageModels. A movie must be a plain row: not
                    // flagged as series and with no inline numbers. A series matches when listed
                    // under "series" or when the row looks like a series.
                    val match = rows.firstOrNull {
                        it.eligible && key(item.kind, type, it.id) == item.id &&
                            if (item.kind == LibraryKind.MOVIES) {
                                !it.isSeries && it.inline.isEmpty()
                            } else {
                                type == "series" || it.isSeries ||
                                    it.inline.isNotEmpty()
                            }
                    }
                    if (match != null) {
                        val category = LibraryCategory(
                            key(item.kind, type, "*"), "Recherche", item.kind
                        )
                        val renamed = LibraryItem(
                            item.id, match.name, category.id, item.kind,
                            match.metadata
                        )
                        // Registering both the category and the Item makes observed() accept the
                        // returned instance in later calls such as loadDetails and
                        // resolvePlayback.
                        categories[category.id] = Category(category, type, "*")
                        items[category.id to renamed.id] =
                            Item(renamed, type, "*", match)
                        // Republishes the hasItem copy by hand, because this path does not go
                        // through trimItems.
                        presentationItems = items.mapValues { it.value.model }
                        return renamed
                    }
                    val total = (root as? JSONObject)?.let {
                        LibrarySafety.number(it.opt("total_items"))
                    }
                    // Page size defaults to 14 when the portal does not send a number.
                    val max = (root as? JSONObject)?.let {
                        LibrarySafety.number(it.opt("max_page_items"))
                    } ?: 14
                    // Stops on a short page or when the pages covered reach the total, with page 0
                    // counted as one page. Example with max 14 and total 30: page 0 covers 14,
                    // page 2 covers 28, page 3 covers 42 ≥ 30, so the walk stops there.
                    if (rows.size < max ||
                        total != null && (if (providerPage == 0) 1 else providerPage) * max >= total
                    ) break
                }
            } catch (failure: LiveFailure) {
                // Hors autorisation ou annulation, la recherche retombe sur le parcours des catégories.
                if (failure.reason == LiveError.AUTHORIZATION || failure.reason == LiveError.CANCELLED) {
                    throw failure
                }
                // Other failures of the search are dropped and the category scan runs, unless
                // cancellation arrived during the search.
                cancellation.throwIfCancelled()
            }
        }
        // The category is matched only against a fresh category list, which also replaces the
        // cached categories of this kind.
        val category = loadCategories(item.kind, cancellation).firstOrNull {
            it.id == item.categoryId
        } ?: throw LiveFailure(LiveError.AUTHORIZATION)
        var page: Int? = 0
        // Pages are followed through nextPage until it is null. Because page 0 resets the category
        // cursor, this scan also replaces any cursor the caller had for the category.
        for (attempt in 0 until 20) {
            val current = page ?: break
            val result = loadPage(category, current, cancellation)
            result.items.firstOrNull { it.id == item.id }?.let { return it }
            page = result.nextPage
        }
        throw LiveFailure(LiveError.INVALID_RESPONSE)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: LiveFailure) {
        throw failure
    } catch (_: Exception) {
        throw LiveFailure(LiveError.INVALID_RESPONSE)
    } }

    /**
     * Runs a portal-wide search. Page 0 starts a new cursor for the kind. A later page is accepted
     * only for the same query and exactly the page number this method returned as next last time;
     * anything else fails. Series searches use the "series" list, movies the "vod" list.
     */
    @Synchronized
    fun searchPage(
        kind: LibraryKind,
        query: String,
        page: Int,
        cancellation: LiveCancellation
    ): LibraryPage = try {
        ensureOpen(cancellation)
        require(query.length in 3..80 && query.none(Char::isISOControl))
        require(page == 0 || page in 2..100)
        val search = if (page == 0) SearchCursor(query).also {
            searchCursors[kind] = it
        } else searchCursors[kind]?.takeIf {
            it.query == query && it.nextPage == page
        } ?: LibrarySafety.fail()
        val type = if (kind == LibraryKind.MOVIES) "vod" else "series"
        val root = request(type, "get_ordered_list", mapOf(
            "category" to "*", "search" to query, "movie_id" to "0",
            "season_id" to "0", "episode_id" to "0", "p" to page.toString()
        ), cancellation)
        val rows = LibrarySafety.rows(root, 100).map(::parse)
        val fingerprint = LibraryIdentityCodec.digest(
            rows.map(Row::id).sorted().joinToString("\n")
        )
        // A non-empty page whose id set was already returned, or which holds no id not seen
        // before, means the portal is repeating itself and ends the search with LIMIT.
        if (rows.isNotEmpty() && (
                !search.fingerprints.add(fingerprint) ||
                    rows.none { it.id !in search.ids }
                )) {
            throw LiveFailure(LiveError.LIMIT)
        }
        val rootObject = root as? JSONObject
        // A total_items key that is present but not a number fails the call; an absent key leaves
        // the total unknown.
        val total = if (rootObject?.has("total_items") == true) {
            LibrarySafety.number(rootObject.opt("total_items")) ?: LibrarySafety.fail()
        } else {
            null
        }
        // An advertised page size outside 1..100, or a missing one, falls back to 14.
        val max = (root as? JSONObject)?.let {
            LibrarySafety.number(it.opt("max_page_items"))?.takeIf { n -> n in 1..100 }
        } ?: 14
        val category = LibraryCategory(key(kind, type, "*"), "Recherche", kind)
        categories[category.id] = Category(category, type, "*")
        val models = mutableMapOf<String, LibraryItem>()
        rows.forEach { row ->
            cancellation.throwIfCancelled()
            // ids.add also removes duplicates across pages, so each item is returned only once per
            // search even when the portal repeats a row.
            if (row.eligible && (kind != LibraryKind.MOVIES ||
                    !row.isSeries && row.inline.isEmpty()) && search.ids.add(row.id)) {
                val model = LibraryItem(key(kind, type, row.id), row.name,
                    category.id, kind, row.metadata)
                items[category.id to model.id] = Item(model, type, "*", row)
                models[model.id] = model
            }
        }
        // Rows filtered out above still count as seen, so count follows the provider's row
        // numbering that total refers to.
        search.ids += rows.map(Row::id)
        search.count = search.ids.size
        // A next page exists when rows came back and either count is still below total or, without
        // a total, the page was full. Page 0 leads to 2, page n to n+1, and nothing past 100.
        // Example: page 0 with 14 rows, no total and max 14 gives next 2.
        val next = page.takeIf {
            rows.isNotEmpty() && if (total != null) search.count < total else rows.size >= max
        }?.let { if (it == 0) 2 else it + 1 }?.takeIf { it <= 100 }
        // -1 never matches a requested page, so after the last page only a new page 0 is accepted.
        search.nextPage = next ?: -1
        trimItems()
        LibraryPage(models.values.toList(), next, total, page, total, max, rows.size)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: LiveFailure) {
        throw failure
    } catch (_: Exception) {
        throw LiveFailure(LiveError.INVALID_RESPONSE)
    }

    @Synchronized
    override fun close() {
        // closed is set first. An artwork load running outside the lock then fails at its second
        // ensureOpen instead of returning bytes.
        closed = true
        categories.clear()
        items.clear()
        cursors.clear()
        searchCursors.clear()
        syncCategories.clear()
        seasons.clear()
        episodes.clear()
        artwork.clear()
        selectedSeries = null
        restoredEpisodesSeason = null
        presentationItems = emptyMap()
    }
    /**
     * The lock is held only around the open checks, so an artwork download does not block other
     * adapter calls. The check after the load drops the result if close() ran meanwhile.
     */
    override fun loadArtwork(key: String, cancellation: LiveCancellation): ByteArray? = try {
        synchronized(this) { ensureOpen(cancellation) }
        artwork.load(key, cancellation).also {
            synchronized(this) { ensureOpen(cancellation) }
        }
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    @Synchronized override fun captureCategory(category: LibraryCategory): LibraryPrivateIdentity = try {
        ensureOpen(LiveCancellation())
        // Only a category still cached with an equal model can be captured.
        val value = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
        identity("category", JSONObject().put("type", value.type).put("providerId", value.providerId))
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Rebuilds a category from a saved identity. The id derived from the saved type and provider
     * id must equal category.id, the name must come through clean unchanged, and movie categories
     * must be "vod". At most 4,000 categories are held; replacing one that is already cached is
     * always allowed.
     */
    @Synchronized override fun restoreCategory(category: LibraryCategory, identity: LibraryPrivateIdentity): LibraryCategory? = try {
        ensureOpen(LiveCancellation())
        val value = read(identity, "category"); val type = type(value)
        val providerId = providerId(value.opt("providerId"))
        if (category.id != key(category.kind, type, providerId) ||
            clean(category.name, 256) != category.name ||
            category.kind == LibraryKind.MOVIES && type != "vod") LibrarySafety.fail()
        if (!categories.containsKey(category.id) && categories.size >= 4_000) {
            throw LiveFailure(LiveError.LIMIT)
        }
        categories[category.id] = Category(category, type, providerId)
        category
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    @Synchronized override fun captureItem(item: LibraryItem): LibraryPrivateIdentity = try {
        // observed requires the cached instance. The row identity carries no name or metadata;
        // restoreItem takes those from the caller.
        val entry = observed(item, LiveCancellation())
        identity("item", JSONObject().put("type", entry.type)
            .put("categoryId", entry.categoryProviderId)
            .put("row", rowIdentity(entry.row)))
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * details, when given, replace the item's own metadata in the rebuilt row. The checks repeat
     * the pageModels shape rules: a movie must be a plain "vod" row, and a series listed under
     * "vod" must be flagged as series or have inline numbers.
     */
    @Synchronized override fun restoreItem(item: LibraryItem, identity: LibraryPrivateIdentity, details: LibraryMetadata?): LibraryItem? = try {
        ensureOpen(LiveCancellation())
        val value = read(identity, "item"); val type = type(value)
        val categoryProviderId = providerId(value.opt("categoryId"))
        item.verify(); details?.let { LibraryIdentityCodec.verifyMetadata(it, ::clean) }
        val row = restoreRow(value.getJSONObject("row"), item.name,
            details ?: item.metadata)
        if (item.id != key(item.kind, type, row.id) ||
            item.categoryId != key(item.kind, type, categoryProviderId) ||
            !row.eligible || item.kind == LibraryKind.MOVIES && (
                type != "vod" || row.isSeries || row.inline.isNotEmpty()) ||
            item.kind == LibraryKind.SERIES && type == "vod" &&
                !row.isSeries && row.inline.isEmpty()
        ) LibrarySafety.fail()
        // The restored item instance itself is cached, so later observed() calls accept it.
        items[item.categoryId to item.id] = Item(item, type, categoryProviderId, row)
        trimItems()
        item
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    @Synchronized override fun captureSeason(series: LibraryItem, season: LibrarySeason): LibraryPrivateIdentity = try {
        val entry = observed(series, LiveCancellation())
        // The season must be the one cached for this exact series instance.
        val parent = seasons[season.id]?.takeIf { it.model == season && it.series === entry }
            ?: LibrarySafety.fail()
        identity("season", JSONObject().put("type", entry.type).put("seriesId", entry.row.id)
            .put("row", parent.row?.let { rowIdentity(it) }))
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Rebuilds the season cache for a series from saved identities. Each entry must name this
     * series' type and row id. Its id must equal "<series id>:season:<encoded row id>" when a row
     * was saved, or "<series id>:episodes" with no number otherwise, and duplicate ids fail.
     * Restored seasons carry no directEpisodes, so loadEpisodes fetches their episodes from the
     * portal with season_id "0".
     */
    @Synchronized override fun restoreSeasons(series: LibraryItem, seasons: List<Pair<LibrarySeason, LibraryPrivateIdentity>>): List<LibrarySeason> = try {
        val entry = observed(series, LiveCancellation())
        if (series.kind != LibraryKind.SERIES || seasons.size > 2_000) LibrarySafety.fail()
        val restored = linkedMapOf<String, Season>()
        seasons.forEach { (model, savedIdentity) ->
            val value = read(savedIdentity, "season")
            if (type(value) != entry.type || value.opt("seriesId") != entry.row.id ||
                model.name.isNotEmpty() &&
                clean(model.name, 256) != model.name ||
                model.number?.let { it < 0 } == true) LibrarySafety.fail()
            val row = value.optJSONObject("row")?.let { restoreRow(it, model.name, series.metadata) }
            val expectedId = row?.let { series.id + ":season:" + LibrarySafety.encode(it.id) }
                ?: (series.id + ":episodes")
            if (model.id != expectedId || row == null && model.number != null ||
                row != null && (!row.eligible || model.number != row.seasonNumber) ||
                restored.put(model.id, Season(model, entry, row)) != null) LibrarySafety.fail()
        }
        // The old seasons and episodes are discarded only after every entry has been checked. The
        // series is then marked selected, so loadSeasons returns this list.
        this.seasons.clear(); episodes.clear(); restoredEpisodesSeason = null
        this.seasons += restored; selectedSeries = entry; sortedSeasons()
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Inline episodes are saved without the inline list and without a command. restoreEpisodes
     * takes both from the parent season or series row, so the identity does not duplicate them.
     */
    @Synchronized override fun captureEpisode(episode: LibraryEpisode): LibraryPrivateIdentity = try {
        ensureOpen(LiveCancellation())
        val entry = episodes[episode.id]?.takeIf { it.model === episode }
            ?: LibrarySafety.fail()
        identity("episode", JSONObject().put("type", entry.season.series.type)
            .put("seriesId", entry.season.series.row.id)
            .put("seasonId", entry.season.row?.id).put("inline", entry.inlineNumber)
            .put("row", rowIdentity(entry.row, includeInline = false,
                includeCommand = entry.inlineNumber == null)))
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Rebuilds the episode cache for a season that is currently cached for this exact series
     * instance. An inline episode must use the id "<season id>:episode-number:<n>", point at the
     * source row and have n in its inline list. Other episodes use "<season id>:episode:<encoded
     * row id>". The numbers must match what loadEpisodes would have produced.
     */
    @Synchronized override fun restoreEpisodes(series: LibraryItem, season: LibrarySeason, episodes: List<Pair<LibraryEpisode, LibraryPrivateIdentity>>): List<LibraryEpisode> = try {
        val entry = observed(series, LiveCancellation())
        val parent = seasons[season.id]?.takeIf { it.model == season && it.series === entry }
            ?: LibrarySafety.fail()
        if (series.kind != LibraryKind.SERIES || episodes.size > LibrarySafety.MAX_EPISODES) LibrarySafety.fail()
        val restored = linkedMapOf<String, Episode>()
        episodes.forEach { (model, savedIdentity) ->
            val value = read(savedIdentity, "episode")
            val inline = if (value.has("inline") && !value.isNull("inline")) {
                // A present inline value must be a positive number; a missing or null one marks a
                // listed episode.
                LibrarySafety.number(value.opt("inline"))?.takeIf { it > 0 } ?: LibrarySafety.fail()
            } else null
            if (type(value) != entry.type || value.opt("seriesId") != entry.row.id ||
                LibraryIdentityCodec.optionalString(value, "seasonId") != (parent.row?.id) ||
                model.seasonId != season.id ||
                model.name.isNotEmpty() && clean(model.name, 256) != model.name) {
                LibrarySafety.fail()
            }
            LibraryIdentityCodec.verifyMetadata(model.metadata, ::clean)
            val row = restoreRow(
                value.getJSONObject("row"), model.name, model.metadata
            ).let {
                if (inline != null) {
                    val source = parent.row ?: entry.row
                    // Inline episodes play through the command of the row the number came from, so
                    // that command replaces the one saved, which is null.
                    it.copy(command = source.command)
                } else it
            }
            val expectedId = if (inline != null) season.id + ":episode-number:" + inline
            else season.id + ":episode:" + LibrarySafety.encode(row.id)
            if (!row.eligible || model.id != expectedId ||
                model.episodeNumber != (inline ?: row.episodeNumber) ||
                model.seasonNumber != (if (inline == null) row.seasonNumber
                    ?: season.number else season.number) ||
                inline != null && (row.id != (parent.row ?: entry.row).id ||
                    inline !in (parent.row ?: entry.row).inline) ||
                restored.put(model.id, Episode(model, parent, row, inline)) != null
            ) LibrarySafety.fail()
        }
        // Replaces the cache only after every entry passed. restoredEpisodesSeason then makes
        // loadEpisodes return this list for the season.
        this.episodes.clear(); this.episodes += restored
        restoredEpisodesSeason = season.id; sortedEpisodes()
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    @Synchronized override fun captureArtwork(key: String): LibraryPrivateIdentity? = try { ensureOpen(LiveCancellation()); artwork.capture(key) } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    @Synchronized override fun restoreArtwork(key: String, identity: LibraryPrivateIdentity): Boolean = try {
        ensureOpen(LiveCancellation())
        // session::libraryArtworkAllowed is passed in the same way parse passes it when registering
        // artwork.
        artwork.restore(key, identity, session::libraryArtworkAllowed)
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Marks a category for a full sync. Re-adding moves its id to the end, only the four most
     * recent ids are kept, and an existing cursor switches to strict, non-lazy counting at once.
     */
    @Synchronized override fun beginCatalogueSync(category: LibraryCategory) {
        try {
            ensureOpen(LiveCancellation())
            val value = categories[category.id]
            if (value?.model != category) LibrarySafety.fail()
            syncCategories.remove(category.id)
            syncCategories.add(category.id)
            while (syncCategories.size > 4) {
                syncCategories.remove(syncCategories.first())
            }
            cursors[category.id]?.also {
                it.strict = true
                it.lazy = false
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }

    /**
     * Positions a category to resume at page using cachedRows already held by the caller. It first
     * tries a saved cursor, kept only if it stops at the same page and is not complete. Otherwise
     * a new cursor starts at page with count = cachedRows. Either way the cursor becomes lazy and
     * non-strict.
     */
    @Synchronized override fun prepareLazyPage(
        category: LibraryCategory,
        page: Int,
        cachedRows: Long,
        providerTotal: Long?,
        identity: LibraryPrivateIdentity?
    ) {
        try {
            ensureOpen(LiveCancellation())
            val value = categories[category.id]
            if (value?.model != category || page !in 0..9_999 ||
                cachedRows !in 0L..200_000_000L ||
                providerTotal?.let { it !in 0L..200_000_000L } == true) {
                LibrarySafety.fail()
            }
            // Dropping the sync mark keeps restoreCursor from marking this cursor strict, and
            // keeps loadPage from making a new strict one.
            syncCategories.remove(category.id)
            val restored = if (identity == null) null else try {
                if (restoreCursor(category, identity)) {
                    cursors[category.id]?.takeIf {
                        it.nextPage == page && !it.complete
                    }
                } else null
            } catch (_: LiveFailure) {
                null
            }
            val cursor = restored ?: Cursor().also {
                it.nextPage = page
                it.count = cachedRows.toInt()
            }
            cursor.lazy = true
            cursor.strict = false
            cursor.complete = false
            // A restored cursor keeps its saved total when no provider total is given. A new
            // cursor takes the given total, which may be null.
            if (providerTotal != null || restored == null) {
                cursor.total = providerTotal?.toInt()
            }
            cursors[category.id] = cursor
            // Keeps four cursors, evicting the least recently used; unlike loadPage, the evicted
            // category's items stay cached.
            while (cursors.size > 4) {
                cursors.remove(cursors.keys.first())
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: LiveFailure) {
            throw failure
        } catch (_: Exception) {
            throw LiveFailure(LiveError.INVALID_RESPONSE)
        }
    }
    /**
     * Returns null when the category has no cursor. Otherwise saves every cursor field, including
     * the page digests and the recent-row digests, so nextPage's repeat checks still work after a
     * restore.
     */
    @Synchronized override fun captureCursor(category: LibraryCategory): LibraryPrivateIdentity? = try {
        ensureOpen(LiveCancellation())
        val entry = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
        val cursor = cursors[category.id] ?: return null
        identity("cursor", JSONObject().put("categoryId", entry.providerId)
            .put("kind", category.kind.name).put("type", entry.type)
            .put("next", cursor.nextPage).put("total", cursor.total)
            .put("count", cursor.count).put("complete", cursor.complete)
            .put("strict", cursor.strict).put("lazy", cursor.lazy)
            .put("fingerprints", JSONArray(cursor.fingerprints.map {
                JSONObject().put("hash", it.key).put("page", it.value)
            }))
            .put("recent", JSONArray(cursor.recent.map {
                JSONObject().put("id", it.key).put("command", it.value.first)
                    .put("shape", it.value.second)
            })))
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }
    /**
     * Rebuilds a saved cursor after checking that it belongs to this category's provider id, kind
     * and type. nextPage must be 1..10,000, so a cursor that has not loaded a page cannot be
     * restored. The fingerprint and recent arrays are required and bounded like the live ones.
     */
    @Synchronized override fun restoreCursor(category: LibraryCategory, identity: LibraryPrivateIdentity): Boolean = try {
        ensureOpen(LiveCancellation())
        val entry = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
        val value = read(identity, "cursor")
        if (value.opt("categoryId") != entry.providerId ||
            value.opt("kind") != category.kind.name || type(value) != entry.type) LibrarySafety.fail()
        val cursor = Cursor()
        cursor.nextPage = LibrarySafety.number(value.opt("next"))?.takeIf {
            it in 1..10_000
        } ?: LibrarySafety.fail()
        cursor.total = if (value.isNull("total")) null else LibrarySafety.number(value.opt("total")) ?: LibrarySafety.fail()
        cursor.count = LibrarySafety.number(value.opt("count")) ?: LibrarySafety.fail()
        cursor.complete = value.opt("complete") as? Boolean ?: LibrarySafety.fail()
        // A category marked for sync makes the cursor strict even if it was saved otherwise, and
        // strict always clears lazy.
        cursor.strict = value.optBoolean("strict", false) ||
            category.id in syncCategories
        cursor.lazy = value.optBoolean("lazy", false) && !cursor.strict
        // count may exceed total only for strict or lazy cursors, matching the check in nextPage.
        if (cursor.count > 200_000_000 || !cursor.strict &&
            !cursor.lazy &&
            cursor.total?.let { cursor.count > it } == true
        ) LibrarySafety.fail()
        value.optJSONArray("fingerprints")?.let { array ->
            if (array.length() > 10) LibrarySafety.fail()
            LibrarySafety.rows(array, 10).forEach {
                val hash = LibraryIdentityCodec.string(it, "hash", 64)
                if (!hash.matches(Regex("[0-9a-f]{64}"))) LibrarySafety.fail()
                // A fingerprint must point to a page already loaded, that is below nextPage.
                val page = LibrarySafety.number(it.opt("page"))?.takeIf { page ->
                    page < cursor.nextPage
                } ?: LibrarySafety.fail()
                if (cursor.fingerprints.put(hash, page) != null) {
                    LibrarySafety.fail()
                }
            }
        } ?: LibrarySafety.fail()
        val recent = value.optJSONArray("recent") ?: LibrarySafety.fail()
        if (recent.length() > 64) LibrarySafety.fail()
        LibrarySafety.rows(recent, 64).forEach { row ->
            fun digest(name: String) = LibraryIdentityCodec.string(row, name, 64)
                .also { if (!it.matches(Regex("[0-9a-f]{64}"))) LibrarySafety.fail() }
            val id = providerId(row.opt("id"))
            val pair = digest("command") to digest("shape")
            // Duplicate ids in recent fail instead of silently overwriting.
            if (cursor.recent.put(id, pair) != null) LibrarySafety.fail()
        }
        cursors[category.id] = cursor
        // Keeps four cursors, evicting the least recently used.
        while (cursors.size > 4) cursors.remove(cursors.keys.first())
        true
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    private fun identity(type: String, value: JSONObject) =
        LibraryIdentityCodec.write("stalker", type, value)
    private fun read(identity: LibraryPrivateIdentity, type: String) =
        LibraryIdentityCodec.read(identity, "stalker", type)
    private fun type(value: JSONObject) =
        LibraryIdentityCodec.string(value, "type").also {
            if (it !in setOf("vod", "series")) LibrarySafety.fail()
        }
    /**
     * Example: kind SERIES, type "vod", provider id "12" gives "series:vod:" plus encode("12").
     * The same formula builds item ids, category ids and the search category id (with "*").
     */
    private fun key(kind: LibraryKind, type: String, providerId: String) =
        "${kind.name.lowercase()}:$type:${LibrarySafety.encode(providerId)}"
    private fun LibraryItem.verify() {
        if (clean(name, 256) != name) LibrarySafety.fail()
        LibraryIdentityCodec.verifyMetadata(metadata, this@StalkerLibraryAdapter::clean)
    }
    /**
     * Serializes a row without name or metadata. The inline numbers are packed as 4-byte
     * big-endian ints, ByteBuffer's default order, then Base64-encoded; [1, 2] becomes 8 bytes.
     * With includeInline false the field is an empty string.
     */
    private fun rowIdentity(
        row: Row,
        includeInline: Boolean = true,
        includeCommand: Boolean = true
    ) = JSONObject().put("id", row.id).put("command",
        row.command.takeIf { includeCommand }).put("inlineData",
        Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(
                if (includeInline) row.inline.size * 4 else 0
            ).also { buffer ->
                if (includeInline) row.inline.forEach {
                    buffer.putInt(it)
                }
            }.array()
        )).put("series", row.isSeries).put("season", row.seasonNumber)
        .put("episode", row.episodeNumber).put("eligible", row.eligible)
    /**
     * Reverses rowIdentity, taking the name and metadata from the caller. 12,000 Base64 characters
     * decode to at most 9,000 bytes, and the byte limit below caps the list at 2,000 numbers, the
     * same cap parse applies. Numbers must be positive and distinct, as parse produces them.
     */
    private fun restoreRow(
        value: JSONObject,
        name: String,
        metadata: LibraryMetadata
    ): Row {
        val id = providerId(value.opt("id"))
        val command = LibraryIdentityCodec.optionalString(value, "command", 8_192)
            ?.also { if (it.toByteArray(Charsets.UTF_8).size > 8_192) LibrarySafety.fail() }
        val compressed = value.opt("inlineData") as? String ?: LibrarySafety.fail()
        if (compressed.length > 12_000) LibrarySafety.fail()
        val decompressed = Base64.getDecoder()
            .decode(compressed)
        // A length that is not a multiple of 4 cannot come from rowIdentity's packing.
        if (decompressed.size > 8_000 || decompressed.size % 4 != 0) LibrarySafety.fail()
        val buffer = ByteBuffer.wrap(decompressed); val inline = mutableListOf<Int>()
        repeat(decompressed.size / 4) {
            val number = buffer.int
            if (number <= 0) LibrarySafety.fail()
            inline += number; Unit
        }
        if (inline.distinct().size != inline.size) LibrarySafety.fail()
        val isSeries = value.opt("series") as? Boolean ?: LibrarySafety.fail()
        fun number(name: String) = if (value.has(name) && !value.isNull(name)) {
            LibrarySafety.number(value.opt(name)) ?: LibrarySafety.fail()
        } else null
        return Row(id, name, metadata, command, inline, isSeries,
            number("season"), number("episode"),
            value.opt("eligible") as? Boolean ?: LibrarySafety.fail())
    }
    /**
     * Accepts only the exact instance cached under its category and id. An equal copy, or an item
     * trimmed or replaced since, fails.
     */
    private fun observed(item: LibraryItem, cancellation: LiveCancellation): Item {
        ensureOpen(cancellation)
        return items[item.categoryId to item.id]?.takeIf { it.model === item }
            ?: LibrarySafety.fail()
    }
    /**
     * Movie categories come from the "vod" list only. Series categories come from both the
     * "series" and the "vod" list, because vod categories can hold series rows that pageModels
     * keeps. For series, a "series" list failing with INVALID_RESPONSE, UNSUPPORTED or PROVIDER is
     * skipped; any other failure aborts. Ineligible rows are dropped.
     */
    @Synchronized override fun loadCategories(kind: LibraryKind, cancellation: LiveCancellation): List<LibraryCategory> = try {
        ensureOpen(cancellation); val result = linkedMapOf<String, Category>()
        (if (kind == LibraryKind.MOVIES) listOf("vod") else listOf("series", "vod")).forEach { type ->
            val root = try {
                request(type, "get_categories", emptyMap(), cancellation)
            } catch (failure: LiveFailure) {
                if (kind != LibraryKind.SERIES || type != "series" || failure.reason !in
                    setOf(LiveError.INVALID_RESPONSE, LiveError.UNSUPPORTED,
                        LiveError.PROVIDER)
                ) throw failure
                return@forEach
            }
            LibrarySafety.rows(root, LibrarySafety.MAX_CATEGORIES).forEach { row ->
                cancellation.throwIfCancelled()
                val providerId = providerId(row.opt("id"))
                if (!LibrarySafety.eligible(row)) {
                    return@forEach
                }
                val name = clean(LibrarySafety.first(row, "title", "name"), 256) ?: "—"
                val model = LibraryCategory("${kind.name.lowercase()}:$type:${LibrarySafety.encode(providerId)}", name, kind)
                // put returns the previous entry. A repeated id is accepted only when it produces
                // an equal model; a conflicting one fails.
                result.put(model.id, Category(model, type, providerId))?.takeIf { it.model != model }?.let { LibrarySafety.fail() }
            }
            // The 2,000 cap counts categories merged across both lists.
            if (result.size > LibrarySafety.MAX_CATEGORIES) throw LiveFailure(LiveError.LIMIT)
        }
        ensureOpen(cancellation)
        // Cached categories of this kind are replaced only after every list parsed, so a failure
        // leaves the previous ones in place.
        categories.entries.removeAll { it.value.model.kind == kind }
        categories += result; result.values.map { it.model }
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * Loads one page of a category. Page 0 reuses a lazy cursor prepared at 0, or starts a new one
     * (strict when the category is being synced). Any other page requires the existing cursor to
     * stop at exactly that page and not be complete. A "vod" category also feeds its twin of the
     * other kind from the same response.
     */
    override fun loadPage(category: LibraryCategory, page: Int, cancellation: LiveCancellation): LibraryPage = synchronized(this) { try {
        ensureOpen(cancellation)
        val entry = categories[category.id]?.takeIf { it.model == category } ?: LibrarySafety.fail()
        val cursor = if (page == 0) cursors[category.id]?.takeIf {
            it.lazy && it.nextPage == 0 && !it.complete
        } ?: run {
            Cursor().also {
                it.strict = category.id in syncCategories
                cursors[category.id] = it
            }
        } else cursors[category.id] ?: LibrarySafety.fail()
        if (cursor.nextPage != page || cursor.complete) LibrarySafety.fail()
        val params = linkedMapOf("category" to entry.providerId)
        // Series lists get zeroed movie, season and episode ids, the same parameters loadSeasons
        // varies to go one level down.
        if (entry.type == "series") params += mapOf("movie_id" to "0", "season_id" to "0", "episode_id" to "0")
        val response = nextPage(
            entry.type, params, cursor, limit = 20_000, cancellation
        )
        // Garde au plus quatre curseurs et retire les éléments des catégories évincées.
        while (cursors.size > 4) {
            val oldest = cursors.keys.first()
            cursors.remove(oldest)
            items.keys.removeAll { it.first == oldest }
        }
        // Built after the first eviction, so a page 0 result is not removed again by that loop.
        val models = pageModels(page, this, response, entry)

        val relatedKind = if (category.kind == LibraryKind.MOVIES)
            LibraryKind.SERIES else LibraryKind.MOVIES
        val related = mutableListOf<LibraryRelatedPage>()
        // A "vod" category with the same provider id can exist for both kinds. Its rows are split
        // by shape, so one request serves both and the twin's items are returned as a related
        // page.
        if (entry.type == "vod") {
            categories[key(relatedKind, "vod", entry.providerId)]?.let { twin ->
                // Le curseur jumeau reprend la position du curseur paresseux
                // s'il n'est pas plus avancé.
                if (cursor.lazy) {
                    val twinCursor = cursors[twin.model.id]
                    // A twin cursor further ahead is left alone; otherwise it becomes a copy, so
                    // the twin resumes from the same page.
                    if (twinCursor == null || twinCursor.nextPage <= cursor.nextPage) {
                        cursors[twin.model.id] = Cursor().also {
                            it.nextPage = cursor.nextPage
                            it.total = cursor.total
                            it.count = cursor.count
                            it.complete = cursor.complete
                            it.strict = cursor.strict
                            it.lazy = cursor.lazy
                            it.recent += cursor.recent
                            it.fingerprints += cursor.fingerprints
                        }
                    }
                }
                related += LibraryRelatedPage(
                    twin.model, pageModels(page, this, response, twin)
                )
            }
        }
        while (cursors.size > 4) {
            // The second eviction never removes the requested category or its twin, because their
            // items are what this call returns.
            val protected = related.mapTo(mutableSetOf()) { it.category.id }
            val evicted = cursors.keys.first {
                it != category.id && it !in protected
            }
            cursors.remove(evicted)
            items.keys.removeAll { it.first == evicted }
        }
        // The limit is raised to at least the number of items returned now, so this page's items
        // stay cached.
        trimItems(max(2_000, models.size + related.sumOf { it.items.size }))
        LibraryPage(
            models, response.next,
            response.total?.takeIf { entry.type == "series" },
            response.providerPage,
            response.total, response.providerMaxPageItems,
            response.providerItemCount, related
        )
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) } }

    /**
     * Turns fresh rows into items for one category and caches them under it. Page 0 first removes
     * the category's earlier items, so a restarted walk does not mix old and new rows. Movie
     * categories keep plain rows only; series categories keep everything from a "series" list, and
     * rows that look like series from a "vod" list.
     */
    private fun pageModels(
        page: Int,
        adapter: StalkerLibraryAdapter,
        response: Page,
        entry: Category
    ): List<LibraryItem> {
        if (page == 0) {
            adapter.items.keys.removeAll {
                it.first == entry.model.id
            }
        }
        return response.rows.filter { row ->
            row.eligible && if (entry.model.kind == LibraryKind.MOVIES)
                !row.isSeries && row.inline.isEmpty()
            else entry.type == "series" || row.isSeries ||
                row.inline.isNotEmpty()
        }.map { row ->
            val modelItem = LibraryItem(adapter.key(entry.model.kind,
                entry.type,
                row.id), row.name, entry.model.id, entry.model.kind,
                row.metadata)
            adapter.items[entry.model.id to modelItem.id] =
                Item(modelItem, entry.type,
                    entry.providerId, row)
            modelItem
        }
    }
    /**
     * Makes no request: details are the metadata parsed when the row was listed or restored.
     */
    @Synchronized override fun loadDetails(item: LibraryItem, cancellation: LiveCancellation): LibraryDetails = try {
        val entry = observed(item, cancellation)
        LibraryDetails(item, entry.row.metadata)
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * Builds the season list for a series item. A row with inline numbers gets one synthetic
     * season. Otherwise every page of the series' child list is fetched. Episode-numbered children
     * become one synthetic season carrying them, and other children become one season each. The
     * same series instance asked again returns the cached list.
     */
    @Synchronized override fun loadSeasons(series: LibraryItem, cancellation: LiveCancellation): List<LibrarySeason> = try {
        if (series.kind != LibraryKind.SERIES) LibrarySafety.fail()
        val entry = observed(series, cancellation)
        if (selectedSeries === entry) {
            sortedSeasons()
        } else {
            val built = linkedMapOf<String, Season>()
            if (entry.row.inline.isNotEmpty()) {
                LibrarySeason("${series.id}:episodes", "", null).let {
                    built[it.id] = Season(it, entry, null)
                }
            } else {
                val raw = allPages(entry.type, mapOf("movie_id" to entry.row.id,
                    "season_id" to "0", "episode_id" to "0"), cancellation)
                // A child row that only repeats the series row, with nothing extra, makes the
                // series UNSUPPORTED.
                rejectRepeatedParent(raw, listOf(entry.row), seasonLevel = true)
                // Rows of all cached items of the same type count as possible parents, so a child
                // list that merely echoes catalogue rows is filtered out by child().
                val parents = items.values.filter { it.type == entry.type }.map { it.row }
                // Des lignes numérotées comme épisodes forment une saison unique ;
                // sinon chaque ligne retenue devient une saison.
                val candidates = raw.filter { child(it, parents, seasonLevel = true) && it.eligible }
                val directEpisodes = candidates.filter { row -> row.episodeNumber != null }
                if (directEpisodes.isNotEmpty()) {
                    LibrarySeason("${series.id}:episodes", "", null)
                        .let { built[it.id] = Season(it, entry, null, directEpisodes) }
                } else candidates.forEach { row ->
                    LibrarySeason("${series.id}:season:${LibrarySafety.encode(row.id)}",
                        row.name, row.seasonNumber)
                        .let { built[it.id] = Season(it, entry, row) }
                }
                // Rows came back but none qualified, so the structure is not supported, which
                // differs from a series with no seasons at all.
                if (raw.isNotEmpty() && built.isEmpty()) {
                    throw LiveFailure(LiveError.UNSUPPORTED)
                }
            }
            ensureOpen(cancellation)
            // The caches are replaced only after the new list is complete. Clearing episodes and
            // restoredEpisodesSeason keeps episodes of the previous series from being served.
            seasons.clear(); episodes.clear(); restoredEpisodesSeason = null
            seasons += built; selectedSeries = entry; sortedSeasons()
        }
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * Builds episodes for a season cached for this exact series instance. Inline numbers become
     * numbered episodes, sorted ascending. Otherwise the rows kept by loadSeasons are used, or the
     * season's child list is fetched. A season already loaded or restored returns its cached list.
     */
    @Synchronized override fun loadEpisodes(series: LibraryItem, season: LibrarySeason, cancellation: LiveCancellation): List<LibraryEpisode> = try {
        val entry = observed(series, cancellation)
        val parent = seasons[season.id]?.takeIf { it.model == season && it.series === entry } ?: LibrarySafety.fail()
        if (restoredEpisodesSeason == season.id) sortedEpisodes()
        else {
        val source = parent.row ?: entry.row
        val built = linkedMapOf<String, Episode>()
        if (source.inline.isNotEmpty()) source.inline.sorted().forEach { inline ->
            LibraryEpisode("${season.id}:episode-number:$inline", "", season.id,
                season.number, inline, source.metadata)
                .let { built[it.id] = Episode(it, parent, source, inline) }
        } else {
            val raw = parent.directEpisodes ?: allPages(entry.type,
                mapOf("movie_id" to entry.row.id,
                    "season_id" to (parent.row?.id ?: "0"),
                    "episode_id" to "0"), cancellation)
            // Rows reused from loadSeasons were already checked there.
            if (parent.directEpisodes == null) rejectRepeatedParent(raw, listOfNotNull(entry.row, parent.row), seasonLevel = false)
            // Both catalogue rows and season rows count as parents here, so a list that only
            // repeats them is filtered out.
            val parents = items.values.filter { it.type == entry.type }
                .map { it.row } + seasons.values.mapNotNull { it.row }
            raw.filter { it.eligible && (parent.directEpisodes != null || child(it, parents, seasonLevel = false)) }
                .forEach { row ->
                    LibraryEpisode("${season.id}:episode:${LibrarySafety.encode(row.id)}", row.name,
                        season.id,
                        row.seasonNumber ?: season.number, row.episodeNumber, row.metadata)
                        .let { built[it.id] = Episode(it, parent, row, null) }
            }
            if (raw.isNotEmpty() && built.isEmpty()) {
                throw LiveFailure(LiveError.UNSUPPORTED)
            }
        }
        ensureOpen(cancellation)
        episodes.clear(); episodes += built; restoredEpisodesSeason = season.id
        sortedEpisodes()
        }
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * Only movie items are accepted; playback uses the command of the cached row.
     */
    @Synchronized override fun resolvePlayback(movie: LibraryItem, cancellation: LiveCancellation) = try {
        if (movie.kind != LibraryKind.MOVIES) LibrarySafety.fail()
        val entry = observed(movie, cancellation); resolve(entry.row.command, null, movie.id, cancellation)
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * An episode listed without a command is looked up again in a list filtered by its own episode
     * id, within its season when there is one. Inline episodes need no lookup, because their
     * command was copied from the parent row.
     */
    @Synchronized override fun resolvePlayback(episode: LibraryEpisode, cancellation: LiveCancellation) = try {
        ensureOpen(cancellation)
        val entry = episodes[episode.id]?.takeIf { it.model === episode } ?: LibrarySafety.fail()
        var command = entry.row.command
        if (command == null && entry.inlineNumber == null) {
            val params = mutableMapOf("movie_id" to entry.season.series.row.id,
                "episode_id" to entry.row.id)
            entry.season.row?.let { params["season_id"] = it.id }
            val root = request(entry.season.series.type, "get_ordered_list",
                params + ("p" to "0"), cancellation)
            // Relit la liste de l'épisode pour y retrouver sa commande.
            command = LibrarySafety.rows(root, 2_000).map(::parse)
                .firstOrNull { it.id == entry.row.id && it.eligible }?.command
        }
        resolve(command, entry.inlineNumber, episode.id, cancellation)
    } catch (failure: CancellationException) { throw failure } catch (failure: LiveFailure) { throw failure } catch (_: Exception) { throw LiveFailure(LiveError.INVALID_RESPONSE) }

    /**
     * A missing command gives UNSUPPORTED. Links are always created through the "vod" type. For an
     * inline episode its number is sent as "series" next to the parent row's command.
     */
    private fun resolve(command: String?, inlineNumber: Int?, itemId: String, cancellation: LiveCancellation) = run { if (command == null) throw LiveFailure(LiveError.UNSUPPORTED)
        val query = linkedMapOf("cmd" to command)
        if (inlineNumber != null) query["series"] = inlineNumber.toString()
        val response = request("vod", "create_link", query, cancellation)
            as? JSONObject ?: LibrarySafety.fail()
        LibrarySafety.finite(StalkerLiveAdapter.playbackUri(response.opt("cmd")), MediaProtocol.STALKER, itemId) }

    /**
     * Fetches a whole child list with a fresh plain cursor, up to 20 pages. Rows are merged by id
     * and a later row replaces an earlier one. nextPage's 2,000-row check for this limit, or
     * running out of pages, gives LIMIT.
     */
    private fun allPages(type: String, params: Map<String, String>, cancellation: LiveCancellation): List<Row> {
        val cursor = Cursor(); val merged = linkedMapOf<String, Row>()
        while (cursor.nextPage < 20) {
            nextPage(type, params, cursor, 2_000, cancellation).rows.forEach { merged[it.id] = it }
            if (cursor.complete) return merged.values.toList()
        }
        throw LiveFailure(LiveError.LIMIT)
    }

    /**
     * Fetches the cursor's next page, checks it against what the cursor has seen, then advances
     * the cursor and returns only fresh rows. The loop repeats only to skip a page 1 identical to
     * page 0. All checks run before the cursor is changed, so a failed call leaves it as it was.
     */
    private fun nextPage(type: String, params: Map<String, String>, cursor: Cursor, limit: Int, cancellation: LiveCancellation): Page { var page = cursor.nextPage; while (true) {
        if (page !in 0 until LibrarySafety.MAX_PAGES) throw LiveFailure(LiveError.LIMIT)
        val root = request(type, "get_ordered_list", params + ("p" to page.toString()), cancellation)
        val rows = LibrarySafety.rows(root, limit).map(::parse)
        val total = (root as? JSONObject)?.takeIf { it.has("total_items") }
            ?.let { LibrarySafety.number(it.opt("total_items")) ?: LibrarySafety.fail() }
        if (total != null && total > 200_000_000) throw LiveFailure(LiveError.LIMIT)
        // Outside lazy mode, a total that changes between pages fails the walk.
        if (!cursor.lazy && cursor.total != null && total != null && cursor.total != total) LibrarySafety.fail()
        val knownTotal = total ?: cursor.total
        // Taille de page annoncée par le portail, ignorée hors de 1..20000.
        val portalAdvertisedPageSize =
            (root as? JSONObject)?.let {
                LibrarySafety.number(it.opt("max_page_items"))
            }?.takeIf { it in 1..20_000 }
        // The same id-set digest used by restoreFavoriteItem and searchPage; duplicate is the page
        // where this exact set first appeared, or null.
        val hash = LibraryIdentityCodec.digest(rows.map { it.id }.sorted().joinToString("\n"))
        val duplicate = cursor.fingerprints[hash]
        val freshRows = linkedMapOf<String, Row>()
        rows.forEach { row ->
            cancellation.throwIfCancelled()
            val current = freshRows[row.id]
            val old = cursor.recent[row.id]
            // Une même page ne peut pas présenter deux commandes différentes pour
            // un identifiant, ni changer la commande d'une entrée récente.
            if (current != null && current.command != row.command ||
                old != null && old.first != LibraryIdentityCodec.digest(row.command.orEmpty())
            ) {
                LibrarySafety.fail()
            }
            // A row is fresh only on a page not seen before, only once per page, and only if it is
            // not already recent with the same signature. A recent row whose series shape changed
            // is therefore fresh again.
            if (duplicate == null && current == null && (
                    old == null || old.second != signature(row))) {
                freshRows[row.id] = row
            }
        }
        // An empty page before the total is reached fails, unless the cursor is lazy.
        if (!cursor.lazy && rows.isEmpty() && knownTotal != null &&
            cursor.count < knownTotal
        ) LibrarySafety.fail()

        // Une page 1 identique à la page 0 est sautée sans compter ses lignes,
        // puis la page suivante est demandée.
        val staleDuplicate = rows.isNotEmpty() && duplicate == 0 && page == 1
        // freshRows is always empty for a repeated page, so any repeated non-empty page ends the
        // walk with LIMIT, except the page 1 case.
        if (rows.isNotEmpty() && duplicate != null && !staleDuplicate &&
            freshRows.isEmpty()) throw LiveFailure(LiveError.LIMIT)
        // Une page nouvelle sans aucune ligne inédite est refusée avant de
        // modifier le curseur.
        if (rows.isNotEmpty() && duplicate == null && freshRows.isEmpty()) {
            throw LiveFailure(LiveError.LIMIT)
        }
        // The skipped page leaves the cursor untouched; the loop requests page 2 directly.
        if (staleDuplicate) { page += 1; continue }
        // Compte les lignes nouvelles, ou toutes en mode strict.
        val counted = cursor.count + when {
            cursor.strict -> rows.size
            else -> freshRows.keys.count { id -> id !in cursor.recent }
        }
        // limit 2,000 is the value allPages passes, which caps a child list at 2,000 counted rows.
        if (limit == 2_000 && counted > 2_000) {
            throw LiveFailure(LiveError.LIMIT)
        }
        if (!cursor.strict && !cursor.lazy && knownTotal != null &&
            counted > knownTotal
        ) LibrarySafety.fail()
        cursor.count = counted
        freshRows.values.forEach {
            cursor.recent[it.id] = LibraryIdentityCodec.digest(it.command.orEmpty()) to signature(it)
        }
        while (cursor.recent.size > 64) cursor.recent.remove(cursor.recent.keys.first())
        cursor.total = knownTotal
        cursor.nextPage = page + 1
        // An empty page always ends the walk. A plain cursor also ends when count reaches the
        // total. Example: total 28 and two pages of 14 unique rows makes page 1 complete, and the
        // returned next is null.
        cursor.complete = rows.isEmpty() || !cursor.strict &&
            !cursor.lazy &&
            knownTotal?.let { cursor.count == it } == true
        // Only the first page with a given id set is recorded; at most ten are kept, oldest first.
        if (duplicate == null) cursor.fingerprints[hash] = page
        while (cursor.fingerprints.size > 10) cursor.fingerprints.remove(cursor.fingerprints.keys.first())
        return Page(freshRows.values.toList(),
            next = cursor.nextPage.takeUnless { cursor.complete },
            total = knownTotal, providerPage = page,
            providerItemCount = rows.size,
            providerMaxPageItems = portalAdvertisedPageSize)
    } }

    /**
     * A row counts as a child when no parent shares its id, or when it carries numbering its
     * same-id parents all lack. Episode numbers count at both levels; season numbers and inline
     * lists only at season level. Example: series row 5 without numbers and child row 5 with
     * episode 1 gives true.
     */
    private fun child(row: Row, parents: List<Row>, seasonLevel: Boolean): Boolean {
        val ancestors = parents.filter { it.id == row.id }
        return ancestors.isEmpty() ||
            row.episodeNumber != null && ancestors.all { it.episodeNumber == null } ||
            seasonLevel && row.seasonNumber != null && ancestors.all { it.seasonNumber == null } ||
            seasonLevel && row.inline.isNotEmpty() && ancestors.all { it.inline.isEmpty() }
    }

    /**
     * Fails the whole list with UNSUPPORTED if any row repeats a parent's id without being a child
     * by the rules above.
     */
    private fun rejectRepeatedParent(rows: List<Row>, parents: List<Row>, seasonLevel: Boolean) {
        if (rows.isEmpty()) return
        rows.forEach { row ->
            if (parents.any { it.id == row.id } && !child(row, parents, seasonLevel)) {
                // Une ligne qui répète un parent sans s'en distinguer n'est pas prise en charge.
                throw LiveFailure(LiveError.UNSUPPORTED)
            }
        }
    }

    /**
     * Converts one provider JSON row. A blank cmd becomes null; a longer or control-character cmd
     * fails. A "series" array yields positive distinct numbers and ignores other entries, and more
     * than 2,000 entries gives LIMIT. The row is a series when is_series is truthy or "series" is
     * a non-empty array or object or a truthy scalar. A missing name becomes "—".
     */
    private fun parse(row: JSONObject): Row {
        val id = providerId(row.opt("id"))
        val command = (row.opt("cmd") as? String)?.takeIf { it.isNotBlank() }
        if (command != null && (command.length > 8_192 ||
                command.toByteArray(Charsets.UTF_8).size > 8_192 ||
                command.any { it.code < 0x20 || it.code == 0x7F })
        ) LibrarySafety.fail()
        val inline = row.optJSONArray("series")?.let { array ->
            if (array.length() > 2_000) throw LiveFailure(LiveError.LIMIT)
            List(array.length()) { index ->
                LibrarySafety.number(array.opt(index))?.takeIf { it > 0 }
            }.filterNotNull().distinct()
        }.orEmpty()
        val mixedSeries = when (val raw = row.opt("series")) {
            is JSONArray -> raw.length() > 0; is JSONObject -> raw.length() > 0
            else -> LibrarySafety.truthy(raw)
        }
        return Row(id, clean(LibrarySafety.first(row, "name", "title"), 256) ?: "—",
            LibrarySafety.metadata(row, ::clean)
                .copy(artworkKey = artwork.register(row, session::libraryArtworkAllowed)),
            command, inline, LibrarySafety.truthy(row.opt("is_series")) || mixedSeries,
            LibrarySafety.number(row, "season_number", "season"),
            LibrarySafety.number(row, "episode_number", "episode",
                "episode_num", "series_number"), LibrarySafety.eligible(row))
    }
    /**
     * Every outcome is recorded: CATEGORY for get_categories, LINK for create_link and CATALOGUE
     * otherwise. Failures are recorded too, including cancellations, since any Throwable is
     * caught, recorded and rethrown. The open check after the call keeps results from a closed
     * adapter from being used.
     */
    private fun request(type: String, action: String, params: Map<String, String>, cancellation: LiveCancellation): Any {
        ensureOpen(cancellation)
        val measurement = LibraryRequestMeasurement()
        val result = try {
            session.libraryRequest(type, action, params, cancellation, measurement).also {
                ensureOpen(cancellation)
            }
        } catch (failure: Throwable) {
            metrics.record(
                when (action) {
                    "get_categories" -> LibraryRequestClass.CATEGORY
                    "create_link" -> LibraryRequestClass.LINK
                    else -> LibraryRequestClass.CATALOGUE
                },
                measurement,
                success = false
            )
            throw failure
        }
        metrics.record(
            when (action) {
                "get_categories" -> LibraryRequestClass.CATEGORY
                "create_link" -> LibraryRequestClass.LINK
                else -> LibraryRequestClass.CATALOGUE
            },
            measurement,
            success = true
        )
        return result
    }
    /**
     * Cancellation is checked first; a closed adapter then fails with CANCELLED.
     */
    private fun ensureOpen(cancellation: LiveCancellation) { cancellation.throwIfCancelled(); if (closed) throw LiveFailure(LiveError.CANCELLED) }
    internal fun clean(value: Any?, maximum: Int) = session.libraryText(value, maximum)
    /**
     * Accepts a String, Int or Long. The result must be 1..128 characters from a fixed set, must
     * not contain six two-hex-digit groups joined by colons or dashes, and must come through clean
     * unchanged.
     */
    private fun providerId(value: Any?) = (value as? String
        ?: (value as? Int)?.toString() ?: (value as? Long)?.toString()
        ?: LibrarySafety.fail()).also { id ->
        if (!id.matches(Regex("[A-Za-z0-9_*.:\\-]{1,128}")) ||
            id.contains(Regex("(?i)(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}")) ||
            clean(id, 128) != id
        ) LibrarySafety.fail()
    }
    /**
     * compareBy puts null numbers first, so the synthetic season with no number comes before
     * numbered ones; ties are ordered by id.
     */
    private fun sortedSeasons() = seasons.values.map { it.model }.sortedWith(
        compareBy<LibrarySeason> { it.number }.thenBy { it.id })
    private fun sortedEpisodes() = episodes.values.map { it.model }.sortedWith(
        compareBy<LibraryEpisode> { it.episodeNumber }.thenBy { it.id })
    /**
     * Digest of the inline list and series flag. nextPage compares it to decide whether a recent
     * row came back with a different shape.
     */
    private fun signature(row: Row) =
        LibraryIdentityCodec.digest("${row.inline.joinToString(",")}:${row.isSeries}")

    /**
     * Drops the oldest inserted entries beyond max. Overwriting an existing key keeps its old
     * position, so refreshed items can still be dropped early. The hasItem copy is then
     * republished.
     */
    private fun trimItems(max: Int = 2_000) {
        while (items.size > max) {
            items.remove(items.keys.first())
        }
        presentationItems = items.mapValues { it.value.model }
    }
}
