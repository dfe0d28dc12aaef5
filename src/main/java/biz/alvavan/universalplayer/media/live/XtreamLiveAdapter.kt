/*
 * Exposes an Xtream-style provider as a LiveAdapter. It validates the configured server and
 * credentials, then fetches categories, channels and EPG through player_api.php as bounded JSON
 * and maps the rows to LiveCategory and LiveChannel values. Calls must come in order: categories
 * are loaded before their channels, and a channel must be observed before playback, EPG or search
 * resolution will accept it. Catalogue maps are shared under catalogueLock, while the volatile
 * credentials are cleared by close, after which every call fails with CANCELLED. Malformed data
 * raises INVALID_RESPONSE, and other unexpected exceptions become PROVIDER through guarded.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgParsers
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.library.LibraryArtworkHttp
import biz.alvavan.universalplayer.media.library.LibraryArtworkRegistry
import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity
import biz.alvavan.universalplayer.media.library.LibrarySafety
import biz.alvavan.universalplayer.media.library.UrlConnectionLibraryArtworkHttp
import java.net.URI
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class XtreamLiveAdapter(
    config: XtreamConfig,
    private val http: ProviderHttp = UrlConnectionProviderHttp(),
    artworkHttp: LibraryArtworkHttp = UrlConnectionLibraryArtworkHttp(),
    private val clock: Clock = Clock.systemUTC(),
    private val mtbHistoricalEpg: Boolean = false
) : LiveAdapter, LiveSearchArtwork {
    /**
     * Null only after close; ensureOpen reads it on every step, so a close from another thread
     * stops later steps of running calls.
     */
    @Volatile
    private var credentials: XtreamConfig? = config

    /**
     * Guards both categories and observedChannels; reads of observedChannels must hold it too,
     * because a get reorders its access-ordered entries.
     */
    private val catalogueLock = Any()
    private val categories = linkedMapOf<String, LiveCategory>()
    /**
     * Access order (the final true) makes the first entry the least recently used, which the
     * trimming loop in loadChannels evicts.
     */
    private val observedChannels = LinkedHashMap<Pair<String, String>, LiveChannel>(16, 0.75f, true)
    /**
     * The predicate accepts a URL only while the adapter is open and
     * LibraryArtworkRegistry.containsPrivateValue does not flag it for the username or password.
     */
    private val searchArtwork = LiveSearchArtworkRegistry(artworkHttp) { url ->
        credentials?.let { !LibraryArtworkRegistry.containsPrivateValue(url, listOf(it.username, it.password)) } ?: false
    }
    /**
     * Cancellations of in-flight artwork loads, kept so close can cancel them.
     */
    private val activeArtwork = ConcurrentHashMap.newKeySet<LiveCancellation>()

    init {
        // A malformed base URL makes the URI constructor throw, and guarded turns that into
        // PROVIDER rather than INVALID_RESPONSE.
        guarded { validateConfig(config) }
    }

    override fun loadCategories(cancellation: LiveCancellation): List<LiveCategory> = guarded {
        val rows = request("get_live_categories", emptyMap(), cancellation)
        // Rows are collected in a local map first, so a failure part-way leaves the stored
        // categories untouched.
        val loaded = linkedMapOf<String, LiveCategory>()
        for (index in 0 until rows.length()) {
            cancellation.throwIfCancelled()
            val row = rows.opt(index) as? JSONObject ?: fail()
            val id = id(row.opt("category_id")) ?: fail()
            val category = LiveCategory(id, label(row.opt("category_name")))
            val previous = loaded[id]
            // Repeated ids are allowed only when their labels also agree.
            if (previous != null && previous != category) fail()
            loaded[id] = category
        }
        // Rechecked after parsing so an adapter closed during the request does not store results.
        ensureOpen(cancellation)
        synchronized(catalogueLock) {
            categories.clear()
            categories.putAll(loaded)
        }
        loaded.values.toList()
    }

    override fun loadChannels(category: LiveCategory, cancellation: LiveCancellation): List<LiveChannel> = guarded {
        ensureOpen(cancellation)
        synchronized(catalogueLock) {
            // The category must equal the one stored by the latest loadCategories, so categories
            // must be loaded first.
            if (categories[category.id] != category) fail()
        }
        val rows = request(
            "get_live_streams",
            mapOf("category_id" to category.id),
            cancellation
        )
        val loaded = linkedMapOf<String, LiveChannel>()
        for (index in 0 until rows.length()) {
            cancellation.throwIfCancelled()
            val row = rows.opt(index) as? JSONObject ?: fail()
            val id = id(row.opt("stream_id")) ?: fail()
            // A category_id that is absent or JSON null is tolerated. A present one must name the
            // requested category.
            if (row.has("category_id") && !row.isNull("category_id") &&
                id(row.opt("category_id")) != category.id
            ) {
                fail()
            }
            if (row.has("stream_type") && !row.isNull("stream_type") && row.opt("stream_type") != "live") {
                fail()
            }
            // Numbers longer than eight digits are dropped, so the channel gets no number instead
            // of the row being rejected.
            val number = id(row.opt("num"))?.takeIf { it.length <= 8 }
            val catchup = catchupMetadata(row)
            val channel = LiveChannel(
                id,
                label(row.opt("name")),
                category.id,
                number = number,
                artworkKey = searchArtwork.observe(id, category.id, row),
                hasCatchup = catchup.first,
                catchupDays = catchup.second,
                catchupExpiresAtEpochSeconds = catchup.third
            )
            val previous = loaded[id]
            // sameChannel ignores artwork and catchup fields, so duplicates may differ only in
            // those.
            if (previous != null && !sameChannel(previous, channel)) fail()
            loaded[id] = channel
        }
        ensureOpen(cancellation)
        synchronized(catalogueLock) {
            // The category's earlier entries are replaced wholesale, so channels the provider no
            // longer lists stop being observed.
            observedChannels.keys.removeAll { it.first == category.id }
            loaded.values.forEach { observedChannels[it.categoryId to it.id] = it }
            // Each pass removes the least recently accessed entry until at most
            // MAX_OBSERVED_CHANNELS remain.
            while (observedChannels.size > MAX_OBSERVED_CHANNELS) {
                val iterator = observedChannels.entries.iterator()
                iterator.next()
                iterator.remove()
            }
        }
        loaded.values.toList()
    }

    override fun preparePlayback(channel: LiveChannel, cancellation: LiveCancellation): PlaybackSource = guarded {
        val config = ensureOpen(cancellation)
        val observed = synchronized(catalogueLock) { observedChannels[channel.categoryId to channel.id] } ?: fail()
        // The caller's channel must match the observed copy field by field and carry a well-formed
        // numeric id.
        if (!sameChannel(observed, channel) || id(channel.id) == null) fail()
        PlaybackSource(
            "${config.baseUrl.trimEnd('/')}/live/${encode(config.username)}/${encode(config.password)}/${channel.id}"
        )
    }

    override fun loadChannelEpg(
        channel: LiveChannel,
        window: EpgWindow,
        cancellation: LiveCancellation
    ): List<EpgEvent> = guarded {
        val config = ensureOpen(cancellation)
        val observed = synchronized(catalogueLock) { observedChannels[channel.categoryId to channel.id] } ?: fail()
        if (!sameChannel(observed, channel) || id(channel.id) == null) fail()
        val parameters = linkedMapOf("stream_id" to channel.id)
        // Only in MTB historical mode is the window sent. It must have a positive start, an end
        // after the start and a span of at most 1,382,400 seconds (16 days), or LIMIT is raised.
        if (mtbHistoricalEpg) {
            val start = window.start.epochSecond
            val end = window.end.epochSecond
            // Fenêtre historique MTB limitée à seize jours.
            if (start <= 0L || end <= start || end - start > 16L * 86_400L) throw LiveFailure(LiveError.LIMIT)
            parameters["start"] = start.toString()
            parameters["end"] = end.toString()
        }
        val payload = requestPayload("get_simple_data_table", parameters, cancellation)
        EpgParsers.xtream(
            payload,
            channel.id,
            window,
            listOf(config.username, config.password),
            cancellation
        )
    }

    /**
     * Shared request path: builds the authenticated query, checks status, bounds and parses the
     * body, and returns only a JSON object or array.
     */
    private fun requestPayload(
        action: String,
        parameters: Map<String, String>,
        cancellation: LiveCancellation
    ): Any {
        val config = ensureOpen(cancellation)
        val query = linkedMapOf(
            "username" to config.username,
            "password" to config.password,
            "action" to action
        )
        // Caller parameters are added after the three fixed keys, so the URL always begins with
        // username, password and action.
        query.putAll(parameters)
        val url = "${config.baseUrl.trimEnd('/')}/player_api.php?${query.entries.joinToString("&") {
            "${encode(it.key)}=${encode(it.value)}"
        }}"
        val response = http.execute(url, mapOf("Accept" to "application/json"), cancellation)
        // A close during the HTTP call is reported as CANCELLED here, before the response is used.
        ensureOpen(cancellation)
        if (response.status == 401 || response.status == 403) throw LiveFailure(LiveError.AUTHORIZATION)
        if (response.status != 200) throw LiveFailure(LiveError.PROVIDER)
        // Size and nesting are checked before JSONTokener builds any objects.
        boundJson(response.body, cancellation)
        val tokener = JSONTokener(response.body)
        val payload = tokener.nextValue()
        // nextClean returns the NUL character only at end of input, so any trailing text after the
        // first value is rejected.
        if (tokener.nextClean() != '\u0000') fail()
        // An object whose user_info.auth is 0, "0" or false is treated as rejected credentials,
        // even with status 200.
        if (
            payload is JSONObject &&
            payload.optJSONObject("user_info")?.opt("auth").let { it == 0 || it == "0" || it == false }
        ) {
            throw LiveFailure(LiveError.AUTHORIZATION)
        }
        return if (payload is JSONObject || payload is JSONArray) payload else fail()
    }

    /**
     * Cancellation is checked before the closed state, so a cancelled token surfaces through
     * throwIfCancelled rather than LiveFailure.
     */
    private fun ensureOpen(cancellation: LiveCancellation): XtreamConfig {
        cancellation.throwIfCancelled()
        return credentials ?: throw LiveFailure(LiveError.CANCELLED)
    }

    override fun close() {
        // Cleared first so that concurrent ensureOpen checks, including the artwork predicate,
        // fail before the loads are cancelled.
        credentials = null
        activeArtwork.forEach(LiveCancellation::cancel)
        searchArtwork.clear()
    }

    internal fun searchObservedChannels(): List<LiveChannel> =
        synchronized(catalogueLock) { observedChannels.values.toList() }

    override fun searchArtworkKey(channelId: String, categoryId: String): String? =
        searchArtwork.key(channelId, categoryId)

    override fun captureSearchArtwork(key: String): LibraryPrivateIdentity? =
        searchArtwork.capture(key)

    override fun loadSearchArtwork(
        key: String,
        identity: LibraryPrivateIdentity?,
        cancellation: LiveCancellation
    ): ByteArray? {
        // Checked again after registering, which catches a close that runs between this check and
        // add and so would miss this cancellation.
        ensureOpen(cancellation)
        activeArtwork.add(cancellation)
        try {
            ensureOpen(cancellation)
            // The post-load check discards bytes fetched while the adapter was being closed.
            return searchArtwork.load(key, identity, cancellation).also { ensureOpen(cancellation) }
        } finally {
            activeArtwork.remove(cancellation)
        }
    }

    internal fun resolveSearchChannel(
        channelId: String,
        categoryId: String,
        cancellation: LiveCancellation
    ): LiveChannel {
        // A cached tuple is returned directly. A blank category means the favourite path, which
        // searches all streams. Otherwise the named category is reloaded.
        ensureOpen(cancellation)
        val observed = synchronized(catalogueLock) { observedChannels[categoryId to channelId] }
        if (observed != null) return observed
        if (categoryId.isBlank()) return resolveFavoriteChannel(channelId, cancellation)
        // Le tuple n'est pas encore observé : recharger la catégorie demandée.
        val category = loadCategories(cancellation).firstOrNull { it.id == categoryId }
            ?: throw LiveFailure(LiveError.AUTHORIZATION)
        return loadChannels(category, cancellation).firstOrNull { it.id == channelId } ?: fail()
    }

    private fun resolveFavoriteChannel(channelId: String, cancellation: LiveCancellation): LiveChannel = guarded {
        id(channelId) ?: fail()
        // This also replaces the stored categories, and it supplies the set a matching row's
        // category must belong to.
        val categories = loadCategories(cancellation).map(LiveCategory::id).toSet()
        // No category filter, so every live stream is scanned for rows with this stream_id.
        val rows = request("get_live_streams", emptyMap(), cancellation)
        var match: LiveChannel? = null
        for (index in 0 until rows.length()) {
            cancellation.throwIfCancelled()
            val row = rows.optJSONObject(index) ?: fail()
            if (id(row.opt("stream_id")) != channelId) continue
            // A matching row that LibrarySafety.eligible rejects, or one whose category is not
            // currently listed, raises AUTHORIZATION.
            if (!LibrarySafety.eligible(row)) throw LiveFailure(LiveError.AUTHORIZATION)
            val categoryId = id(row.opt("category_id"))?.takeIf(categories::contains)
                ?: throw LiveFailure(LiveError.AUTHORIZATION)
            if (row.has("stream_type") && !row.isNull("stream_type") && row.opt("stream_type") != "live") fail()
            val catchup = catchupMetadata(row)
            val name = label(row.opt("name"))
            val number = id(row.opt("num"))?.takeIf { it.length <= 8 }
            val channel = LiveChannel(
                channelId,
                name,
                categoryId,
                number = number,
                artworkKey = searchArtwork.observe(channelId, categoryId, row),
                hasCatchup = catchup.first,
                catchupDays = catchup.second,
                catchupExpiresAtEpochSeconds = catchup.third
            )
            if (match != null && !sameChannel(match, channel)) fail()
            match = channel
        }
        val result = match ?: fail()
        // The resolved channel is cached under its real category so later playback and EPG checks
        // find it.
        synchronized(catalogueLock) {
            observedChannels[result.categoryId to result.id] = result
        }
        result
    }

    private fun request(action: String, parameters: Map<String, String>, cancellation: LiveCancellation): JSONArray {
        val rows = requestPayload(action, parameters, cancellation) as? JSONArray ?: fail()
        // More than MAX_ROWS rows raises LIMIT rather than a partial list.
        if (rows.length() > MAX_ROWS) throw LiveFailure(LiveError.LIMIT)
        return rows
    }
    private fun validateConfig(config: XtreamConfig) {
        // Rejects empty or over-long URLs and any space, control character, backslash or DEL
        // before URI parsing.
        if (config.baseUrl.isEmpty() || config.baseUrl.length > 2048 || config.baseUrl.any { it <= ' ' || it == '\\' || it == '\u007F' }) fail()
        val address = URI(config.baseUrl)
        if (address.scheme !in listOf("http", "https") || address.host.isNullOrEmpty() || address.userInfo != null) fail()
        // URI reports -1 when no port is given, so only -1 and 1..65535 pass.
        if (address.rawQuery != null || address.rawFragment != null || (address.port !in -1..65535) || address.port == 0) fail()
        val path = address.path.orEmpty()
        if (path.split('/').any { it == "." || it == ".." }) fail()
        if (path.any { it <= ' ' || it == '\\' }) fail()
        // Percent-encoded slash, backslash or NUL in the raw path would bypass the decoded-path
        // checks above.
        if (
            Regex("%(?:2f|5c|00)", RegexOption.IGNORE_CASE)
                .containsMatchIn(address.rawPath ?: "")
        ) {
            fail()
        }
        // Each credential must be non-blank, no longer than 4096 characters or UTF-8 bytes, and
        // free of control characters.
        listOf(config.username, config.password).forEach { value ->
            if (value.isBlank() || value.length > 4096 || value.toByteArray(Charsets.UTF_8).size > 4096 || value.any { it < ' ' || it == '\u007F' }) fail()
        }
    }
    /**
     * Accepts a String, Int or Long holding a positive decimal with no leading zero that fits in a
     * Long. Example: 42 gives "42", "007" gives null, and the 19-digit "9223372036854775808" gives
     * null because toLongOrNull fails.
     */
    private fun id(value: Any?): String? {
        if (value !is String && value !is Int && value !is Long) return null
        val text = value.toString()
        if (text.length > 19 || !text.matches(Regex("[1-9][0-9]*")) || text.toLongOrNull() == null) return null
        return text
    }
    /**
     * Collapses runs of whitespace, control and format characters to one space, trims, and clips
     * to 256 code points. It returns a placeholder when the full text looks like a URL, six
     * colon-separated hex pairs, a password, token or authorization assignment, an email address,
     * or contains a credential.
     */
    private fun label(value: Any?): String {
        val raw = value as? String ?: fail()
        if (raw.length > 4096) fail()
        val compact = raw.replace(Regex("[\\s\\p{Cc}\\p{Cf}]+"), " ").trim()
        if (compact.isEmpty()) fail()
        val secrets = credentials?.let { listOf(it.username, it.password) } ?: emptyList()
        // Coupe à 256 points de code sans scinder une paire de substitution.
        val clipped = compact.substring(0, compact.offsetByCodePoints(0, minOf(compact.codePointCount(0, compact.length), 256)))
        if (compact.contains(Regex("(?i)(?:[a-z][a-z0-9+.-]*://)|(?:[0-9a-f]{2}:){5}[0-9a-f]{2}|(?:authorization|password|token)\\s*[=:]|\\b[A-Z0-9._%+\\-]+@[A-Z0-9.\\-]+\\.[A-Z]{2,}\\b"))) {
            return "Nom indisponible"
        }
        // Secrets under six characters match only the whole label, to avoid hiding ordinary names.
        // Longer ones match as substrings, raw or percent-encoded.
        if (secrets.any {
                if (it.length < 6) compact.equals(it, ignoreCase = true)
                else compact.contains(it, ignoreCase = true) || compact.contains(encode(it), ignoreCase = true)
            }
        ) return "Nom indisponible"
        return clipped
    }
    /**
     * The size check counts both characters and UTF-8 bytes against MAX_BYTES.
     */
    private fun boundJson(body: String, cancellation: LiveCancellation) {
        if (body.length > MAX_BYTES || body.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw LiveFailure(LiveError.LIMIT)
        }
        // Borne la profondeur d'imbrication hors chaînes avant l'analyse complète.
        var inString = false
        var escaped = false
        var depth = 0
        var values = 0
        // Escape tracking keeps quotes and brackets inside strings from counting. Cancellation is
        // checked every 4096 characters.
        body.forEachIndexed { index, character ->
            if (index % 4096 == 0) cancellation.throwIfCancelled()
            when {
                inString && escaped -> escaped = false
                inString && character == '\\' -> escaped = true
                inString && character == '"' -> inString = false
                inString -> Unit
                character == '"' -> inString = true
                character == '[' || character == '{' -> depth++
                character == ']' || character == '}' -> depth--
            }
            // Counts objects and arrays outside strings, allowing at most 200,000 per body.
            if (!inString && character in "[{") if (++values > 200_000) throw LiveFailure(LiveError.LIMIT)
            if (depth > 32) throw LiveFailure(LiveError.LIMIT)
        }
    }
    /**
     * Percent-encodes every UTF-8 byte except unreserved letters, digits and "-._~", with
     * uppercase hex. Example: a space becomes %20 and "é" becomes %C3%A9.
     */
    private fun encode(value: String): String = buildString {
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val code = byte.toInt() and 0xFF
            if (code in 'A'.code..'Z'.code || code in 'a'.code..'z'.code || code in '0'.code..'9'.code || code in listOf('-'.code, '.'.code, '_'.code, '~'.code)) {
                append(code.toChar())
            } else {
                append('%')
                append("0123456789ABCDEF"[code ushr 4])
                append("0123456789ABCDEF"[code and 0x0F])
            }
        }
    }
    /**
     * Returns the support flag, days and expiry. The has_catchup/catchup_days pair is used
     * whenever either key exists, otherwise tv_archive/tv_archive_duration. A clear "no" gives
     * (false, 0, null), and any unreadable value gives all nulls.
     */
    private fun catchupMetadata(row: JSONObject): Triple<Boolean?, Int?, Long?> {
        val supportedValue = row.opt(
            if (row.has("has_catchup") || row.has("catchup_days")) "has_catchup" else "tv_archive"
        )
        val supported = when (supportedValue) {
            true, 1, 1L, "1" -> true
            false, 0, 0L, "0" -> false
            else -> null
        }
        if (supported == false) return Triple(false, 0, null)
        if (supported != true) return Triple(null, null, null)
        val daysValue = row.opt(
            if (row.has("has_catchup") || row.has("catchup_days")) "catchup_days" else "tv_archive_duration"
        )
        // Whatever the input type, days must end within 1..365. Strings may have at most three
        // digits, so "0400" fails and "400" fails the range.
        val days = when (daysValue) {
            is Int -> daysValue
            is Long -> daysValue.takeIf { it in 1..365 }?.toInt()
            is String -> daysValue.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()
            else -> null
        }?.takeIf { it in 1..365 } ?: return Triple(null, null, null)

        // Example: with now at 1,000, the limit is 173,800. An expiry of 200,000 is clipped to
        // 173,800, one of 900 is rejected, and an absent key yields 173,800.
        val now = clock.instant().epochSecond
        // L'expiration annoncée par le fournisseur est bornée à 48 h après maintenant.
        val providerInterpretationLimit = now + 48L * 3_600L
        val expiresAt = if (row.has("catchup_expires_at")) {
            // A present but unparsable, past or beyond-7_258_118_400 value drops all catchup data
            // instead of falling back to the limit.
            when (val value = row.opt("catchup_expires_at")) {
                is Long -> value
                is Int -> value.toLong()
                is String -> value.takeIf { it.matches(Regex("[0-9]{9,10}")) }?.toLongOrNull()
                else -> null
            }?.takeIf { it > now && it <= 7_258_118_400L }?.coerceAtMost(providerInterpretationLimit)
        } else {
            providerInterpretationLimit
        } ?: return Triple(null, null, null)
        return Triple(true, days, expiresAt)
    }

    private fun fail(): Nothing = throw LiveFailure(LiveError.INVALID_RESPONSE)
    /**
     * Compares identity fields only. Artwork keys and catchup metadata may differ between copies.
     */
    private fun sameChannel(first: LiveChannel, second: LiveChannel) =
        first.id == second.id &&
            first.name == second.name &&
            first.categoryId == second.categoryId &&
            first.number == second.number &&
            first.command == second.command
    /**
     * Cancellation and LiveFailure pass through unchanged. Any other Exception becomes PROVIDER,
     * so callers see only those outcomes.
     */
    private inline fun <T> guarded(block: () -> T): T =
        try { block() } catch (error: CancellationException) { throw error } catch (error: LiveFailure) { throw error } catch (error: Exception) { throw LiveFailure(LiveError.PROVIDER) }

    private companion object {
        /**
         * Applies to both the character count and the UTF-8 byte count of a response body.
         */
        const val MAX_BYTES = 8 * 1024 * 1024
        const val MAX_ROWS = 20_000
        /**
         * Upper bound on cached channels across all categories before the least recently used are
         * evicted.
         */
        const val MAX_OBSERVED_CHANNELS = 100_000
    }
}
