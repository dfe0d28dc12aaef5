/*
 * Stand-in (host side) for an Xtream Codes provider at https://xtream.standin: `player_api.php`
 * (account info, live/VOD/series categories and streams filtered by category, VOD and series
 * info, short EPG and the full EPG table of a channel, narrowed by `start`/`end` epoch seconds when
 * given) and the stream paths `/live`, `/movie`, `/series` and `/timeshift`, which check the
 * account and the id and answer a short placeholder MPEG-TS stream; live and timeshift streams of
 * channels that name their languages answer the Catalogue's HLS master playlist with those
 * renditions instead. Accounts are the member backend's Xtream accesses; content is the Catalogue.
 */
package standin

import java.time.Instant
import java.util.Base64

internal class XtreamProvider(private val catalogue: Catalogue, private val backend: MemberBackend) {
    fun handle(call: Call) {
        if (call.path == "/player_api.php") return api(call)
        val parts = call.path.split('/').drop(1).map { java.net.URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val kind = parts.firstOrNull()
        val expected = if (kind == "timeshift") 6 else 4
        if (kind !in setOf("live", "movie", "series", "timeshift") || parts.size != expected) return call.text(404, "not found")
        backend.xtreamAccess(parts[1], parts[2]) ?: return call.text(403, "forbidden")
        val id = parts.last().substringBefore('.')
        val known = when (kind) {
            "live" -> catalogue.channels.any { it.id == id }
            "movie" -> catalogue.movies.any { it.id == id && parts.last() == "$id.${it.extension}" }
            "series" -> catalogue.episodes.any { it.id == id && parts.last() == "$id.${it.series.extension}" }
            else -> catalogue.channels.firstOrNull { it.id == id }?.archiveDays?.let { it > 0 } == true
        }
        if (!known) return call.text(404, "not found")
        catalogue.stream(call, catalogue.channels.firstOrNull { it.id == id }?.takeIf { kind == "live" || kind == "timeshift" })
    }

    private fun api(call: Call) {
        val query = call.query
        val access = backend.xtreamAccess(query["username"], query["password"])
            ?: return call.json(200, mapOf("user_info" to mapOf("auth" to 0)))
        val category = query["category_id"]
        val now = Times.now()
        val rows: Any = when (query["action"]) {
            // The account block is fixed apart from username, auth and expiry: is_trial is always
            // "0", max_connections always "1" and allowed_output_formats always only "ts", for
            // every access, whereas a real Xtream Codes panel reports each account's own trial
            // flag, connection limit and output formats.
            null -> linkedMapOf(
                "user_info" to linkedMapOf("username" to access.username, "auth" to 1, "status" to "Active",
                    "exp_date" to access.expires.atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC).toString(),
                    "is_trial" to "0", "max_connections" to "1", "allowed_output_formats" to listOf("ts")),
                "server_info" to linkedMapOf("url" to Catalogue.XTREAM_HOST, "https_port" to "443", "server_protocol" to "https",
                    "timezone" to "UTC", "timestamp_now" to now.epochSecond, "time_now" to Times.plain(now)))
            "get_live_categories" -> categories(catalogue.liveCategories)
            "get_vod_categories" -> categories(catalogue.movieCategories)
            "get_series_categories" -> categories(catalogue.seriesCategories)
            "get_live_streams" -> catalogue.channels.filter { category == null || it.category == category }.map {
                linkedMapOf("num" to it.number, "name" to it.name, "stream_type" to "live", "stream_id" to it.id.toLong(),
                    "stream_icon" to catalogue.artworkUrl("live", it.id), "epg_channel_id" to "ch${it.id}.standin",
                    "category_id" to it.category, "tv_archive" to if (it.archiveDays > 0) 1 else 0,
                    "tv_archive_duration" to it.archiveDays)
            }
            "get_vod_streams" -> catalogue.movies.filter { category == null || it.category == category }.mapIndexed { index, it ->
                linkedMapOf("num" to index + 1, "name" to it.name, "stream_type" to "movie", "stream_id" to it.id.toLong(),
                    "stream_icon" to catalogue.artworkUrl("movie", it.id), "rating" to it.fields["rating"],
                    "year" to it.fields["year"].toString(), "category_id" to it.category, "container_extension" to it.extension)
            }
            "get_series" -> catalogue.series.filter { category == null || it.category == category }.mapIndexed { index, it ->
                linkedMapOf("num" to index + 1, "name" to it.name, "series_id" to it.id.toLong(),
                    "cover" to catalogue.artworkUrl("series", it.id), "plot" to it.fields["plot"], "cast" to it.fields["cast"],
                    "director" to it.fields["director"], "genre" to it.fields["genre"], "releaseDate" to it.fields["year"].toString(),
                    "rating" to it.fields["rating"], "category_id" to it.category)
            }
            "get_vod_info" -> {
                val movie = catalogue.movies.firstOrNull { it.id == query["vod_id"] } ?: return call.json(200, emptyList<Any>())
                linkedMapOf(
                    "info" to linkedMapOf("name" to movie.name, "movie_image" to catalogue.artworkUrl("movie", movie.id),
                        "plot" to movie.fields["plot"], "cast" to movie.fields["cast"], "director" to movie.fields["director"],
                        "genre" to movie.fields["genre"], "releasedate" to movie.fields["year"].toString(),
                        "duration_secs" to movie.fields["duration"], "duration" to clock(movie.fields["duration"] as Long),
                        "rating" to movie.fields["rating"], "category_id" to movie.category),
                    "movie_data" to linkedMapOf("stream_id" to movie.id.toLong(), "name" to movie.name,
                        "container_extension" to movie.extension, "category_id" to movie.category))
            }
            "get_series_info" -> {
                val series = catalogue.series.firstOrNull { it.id == query["series_id"] } ?: return call.json(200, emptyList<Any>())
                val episodes = catalogue.episodes.filter { it.series === series }
                linkedMapOf(
                    "seasons" to episodes.map { it.season }.distinct().map { linkedMapOf("season_number" to it, "name" to "Season $it") },
                    "info" to linkedMapOf("name" to series.name, "cover" to catalogue.artworkUrl("series", series.id),
                        "plot" to series.fields["plot"], "cast" to series.fields["cast"], "director" to series.fields["director"],
                        "genre" to series.fields["genre"], "releaseDate" to series.fields["year"].toString(),
                        "rating" to series.fields["rating"], "category_id" to series.category),
                    "episodes" to episodes.groupBy { it.season.toString() }.mapValues { (_, list) ->
                        list.map { episode ->
                            linkedMapOf("id" to episode.id, "episode_num" to episode.number, "title" to episode.title,
                                "container_extension" to series.extension, "season" to episode.season,
                                "info" to linkedMapOf("plot" to episode.fields["plot"], "duration_secs" to episode.fields["duration"],
                                    "duration" to clock(episode.fields["duration"] as Long),
                                    "movie_image" to catalogue.artworkUrl("series", series.id)))
                        }
                    })
            }
            "get_short_epg", "get_simple_data_table" -> {
                val channel = catalogue.channels.firstOrNull { it.id == query["stream_id"] } ?: return call.json(200, mapOf("epg_listings" to emptyList<Any>()))
                val short = query["action"] == "get_short_epg"
                val from = if (short) now else query["start"]?.toLongOrNull()?.let(Instant::ofEpochSecond) ?: Instant.EPOCH
                val to = if (short) Instant.MAX else query["end"]?.toLongOrNull()?.let(Instant::ofEpochSecond) ?: Instant.MAX
                val programmes = catalogue.programmes(channel, from, to).let { if (short) it.take(query["limit"]?.toIntOrNull() ?: 4) else it }
                mapOf("epg_listings" to programmes.map { listing(it, now) })
            }
            else -> emptyList<Any>()
        }
        call.json(200, rows)
    }

    private fun categories(list: List<Catalogue.Category>) =
        list.map { linkedMapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }

    private fun listing(programme: Catalogue.Programme, now: Instant): Any {
        fun encoded(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        return linkedMapOf("id" to programme.id, "epg_id" to programme.channel.id, "title" to encoded(programme.title), "lang" to "en",
            "start" to Times.plain(programme.start), "end" to Times.plain(programme.end),
            "description" to encoded(programme.description), "channel_id" to "ch${programme.channel.id}.standin",
            "start_timestamp" to programme.start.epochSecond.toString(), "stop_timestamp" to programme.end.epochSecond.toString(),
            "now_playing" to if (programme.start <= now && now < programme.end) 1 else 0,
            "has_archive" to if (catalogue.archived(programme, now) && programme.end <= now) 1 else 0)
    }

    private fun clock(seconds: Long) = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

    companion object {
        /** A few hundred MPEG-TS null packets: a valid, empty transport stream. */
        fun transportStream(): ByteArray = ByteArray(188 * 256).also { bytes ->
            for (packet in 0 until 256) {
                val at = packet * 188
                bytes[at] = 0x47; bytes[at + 1] = 0x1f; bytes[at + 2] = 0xff.toByte(); bytes[at + 3] = 0x10
                for (index in at + 4 until at + 188) bytes[index] = 0xff.toByte()
            }
        }
    }
}
