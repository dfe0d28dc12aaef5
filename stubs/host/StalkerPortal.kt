/*
 * Stand-in (host side) for a Stalker/MAG middleware portal at http(s)://stalker.standin, answering
 * `…/portal.php` and `…/load.php?type=…&action=…` with `{"js": …}`: `stb` handshake (token for the
 * MAC in the `mac` cookie, then `Authorization: Bearer`) and profile; `itv` genres, paged channel
 * lists, create_link, short EPG and the EPG snapshot; `epg` history pages per date; `tv_archive`
 * create_link; `vod`/`series` categories, paged and searched lists, seasons and episodes, create_link.
 * Times in rows are in the `timezone` cookie's zone (UTC by default); pages count from 1 (p=0 and
 * p=1 are the first page). Links play from `/play/<token>/…` as a short placeholder MPEG-TS stream,
 * or for the live and archive links of channels that name their languages as the Catalogue's HLS
 * master playlist with those renditions.
 */
package standin

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class StalkerPortal(private val catalogue: Catalogue, private val backend: MemberBackend) {
    private val tokens = mutableMapOf<String, String>()
    private val links = mutableMapOf<String, Pair<Instant, Catalogue.Channel?>>()

    fun handle(call: Call) = synchronized(this) { serve(call) }

    private fun serve(call: Call) {
        if (call.path.startsWith("/play/")) return play(call)
        if (!call.path.endsWith("portal.php") && !call.path.endsWith("load.php")) return call.text(404, "not found")
        val cookies = call.cookies()
        val mac = cookies["mac"]
        backend.stalkerAccess(mac) ?: return call.text(401, "Authorization failed.")
        val zone = runCatching { ZoneId.of(cookies["timezone"]) }.getOrDefault(ZoneId.of("UTC"))
        val q = call.query
        val type = q["type"]; val action = q["action"]
        if (type == "stb" && action == "handshake") {
            val token = Ids.hex(16).uppercase()
            tokens[token] = mac!!.uppercase()
            return call.json(200, mapOf("js" to mapOf("token" to token, "random" to Ids.hex(20))))
        }
        if (tokens[call.bearer] != mac!!.uppercase()) return call.text(401, "Authorization failed.")
        val now = Times.now()
        // In this stub, stb/get_profile gives every MAC the same fixed id, status, device type and
        // locale, and only the timezone and timestamp change between calls; a real Stalker portal
        // answers with the profile it keeps for that device.
        val js: Any? = when ("$type/$action") {
            "stb/get_profile" -> linkedMapOf("id" to 1, "status" to 0, "stb_type" to "MAG250", "timezone" to zone.id,
                "default_timezone" to "UTC", "timestamp" to now.epochSecond, "locale" to "en_GB.utf8")
            "itv/get_genres" -> listOf(linkedMapOf("id" to "*", "title" to "All", "alias" to "*", "censored" to 0)) +
                catalogue.liveCategories.map { linkedMapOf("id" to it.id, "title" to it.name, "alias" to it.name.lowercase(), "censored" to 0) }
            "itv/get_ordered_list", "itv/get_all_channels" -> page(q, catalogue.channels
                .filter { q["genre"].let { genre -> genre == null || genre == "*" || genre == it.category } }
                .map(::channel), if (action == "get_all_channels") Int.MAX_VALUE else 14)
            "itv/create_link" -> {
                val id = q["cmd"].orEmpty().substringAfterLast('/')
                val channel = catalogue.channels.firstOrNull { it.id == id } ?: return call.text(404, "no such channel")
                mapOf("id" to id, "cmd" to "ffmpeg " + link("live", "$id.ts", channel))
            }
            "itv/get_short_epg" -> {
                val channel = catalogue.channels.firstOrNull { it.id == q["ch_id"] } ?: return call.json(200, mapOf("js" to emptyList<Any>()))
                catalogue.programmes(channel, now, Instant.MAX).take(q["size"]?.toIntOrNull() ?: 10).map { row(it, zone, now) }
            }
            "itv/get_epg_info" -> {
                val until = now.plusSeconds((q["period"]?.toLongOrNull() ?: 3) * 3600)
                mapOf("data" to catalogue.channels.associate { channel ->
                    channel.id to catalogue.programmes(channel, now, until).map { row(it, zone, now) }
                })
            }
            "epg/get_simple_data_table" -> {
                val channel = catalogue.channels.firstOrNull { it.id == q["ch_id"] } ?: return call.text(404, "no such channel")
                val date = runCatching { LocalDate.parse(q["date"]) }.getOrNull() ?: return call.text(400, "bad date")
                val from = date.atStartOfDay(zone).toInstant()
                page(q, catalogue.programmes(channel, from, date.plusDays(1).atStartOfDay(zone).toInstant())
                    .filter { it.start >= from }.map { row(it, zone, now) }, 10)
            }
            "tv_archive/create_link" -> {
                val id = q["cmd"].orEmpty().substringAfterLast('/').substringBefore('.')
                val programme = catalogue.channels.asSequence()
                    .flatMap { catalogue.programmes(it, Instant.EPOCH, Instant.MAX) }.firstOrNull { it.id == id }
                    ?.takeIf { catalogue.archived(it, now) && it.end <= now } ?: return call.text(404, "no such recording")
                mapOf("id" to programme.id, "cmd" to "ffmpeg " + link("archive", "${programme.id}.ts", programme.channel))
            }
            "vod/get_categories" -> categories(catalogue.movieCategories)
            "series/get_categories" -> categories(catalogue.seriesCategories)
            "vod/get_ordered_list" -> page(q, if (q["movie_id"].orEmpty().let { it.isNotEmpty() && it != "0" }) emptyList()
                else catalogue.movies.filter { matches(q, it) }.map(::movie), 14)
            "series/get_ordered_list" -> page(q, seriesRows(q), 14)
            "vod/create_link", "series/create_link" -> {
                val id = q["cmd"].orEmpty().substringAfterLast('/').substringBefore('.')
                val extension = catalogue.movies.firstOrNull { it.id == id }?.extension
                    ?: catalogue.episodes.firstOrNull { it.id == id }?.series?.extension ?: return call.text(404, "no such video")
                mapOf("id" to id, "cmd" to "ffmpeg " + link("vod", "$id.$extension"))
            }
            else -> return call.text(404, "unknown action")
        }
        call.json(200, mapOf("js" to js))
    }

    /** One page of rows: p=0 and p=1 are the first page; past the end, no rows. */
    private fun page(q: Map<String, String>, rows: List<Any>, size: Int): Any {
        val number = maxOf(1, q["p"]?.toIntOrNull() ?: 1)
        val from = ((number - 1).toLong() * size).coerceAtMost(rows.size.toLong()).toInt()
        return linkedMapOf("total_items" to rows.size, "max_page_items" to minOf(size, maxOf(rows.size, 1)),
            "selected_item" to 0, "cur_page" to number, "data" to rows.drop(from).take(size))
    }

    private fun categories(list: List<Catalogue.Category>) = listOf(linkedMapOf("id" to "*", "title" to "All", "alias" to "*", "censored" to 0)) +
        list.map { linkedMapOf("id" to it.id, "title" to it.name, "alias" to it.name.lowercase(), "censored" to 0) }

    private fun matches(q: Map<String, String>, item: Catalogue.Item): Boolean {
        val category = q["category"]
        val search = q["search"]?.trim().orEmpty()
        return (category == null || category == "*" || category == item.category) &&
            (search.isEmpty() || item.name.contains(search, ignoreCase = true))
    }

    private fun channel(channel: Catalogue.Channel) = linkedMapOf("id" to channel.id, "name" to channel.name,
        "number" to channel.number.toString(), "cmd" to "ffrt http://localhost/ch/${channel.id}", "logo" to catalogue.artworkUrl("live", channel.id),
        "tv_genre_id" to channel.category, "tv_archive" to if (channel.archiveDays > 0) 1 else 0,
        "tv_archive_duration" to channel.archiveDays, "censored" to 0)

    private fun movie(movie: Catalogue.Item) = linkedMapOf("id" to movie.id, "name" to movie.name, "cmd" to "/media/${movie.id}.mpg",
        "description" to movie.fields["plot"], "year" to movie.fields["year"].toString(), "director" to movie.fields["director"],
        "actors" to movie.fields["cast"], "genres_str" to movie.fields["genre"], "rating_imdb" to movie.fields["rating"],
        "duration" to clock(movie.fields["duration"]), "screenshot_uri" to catalogue.artworkUrl("movie", movie.id),
        "category_id" to movie.category, "is_series" to 0, "censored" to 0)

    /** Series of a category; or the seasons of `movie_id`; or the episodes of `season_id` (only `episode_id` when given). */
    private fun seriesRows(q: Map<String, String>): List<Any> {
        val seriesId = q["movie_id"].orEmpty().takeIf { it.isNotEmpty() && it != "0" }
            ?: return catalogue.series.filter { matches(q, it) }.map { series ->
                linkedMapOf("id" to series.id, "name" to series.name, "is_series" to 1, "description" to series.fields["plot"],
                    "year" to series.fields["year"].toString(), "director" to series.fields["director"], "actors" to series.fields["cast"],
                    "genres_str" to series.fields["genre"], "rating_imdb" to series.fields["rating"],
                    "screenshot_uri" to catalogue.artworkUrl("series", series.id), "category_id" to series.category, "censored" to 0)
            }
        val episodes = catalogue.episodes.filter { it.series.id == seriesId }
        val season = q["season_id"].orEmpty().takeIf { it.isNotEmpty() && it != "0" }
            ?: return episodes.map { it.season }.distinct().map { number ->
                linkedMapOf("id" to "${seriesId}s$number", "name" to "Season $number", "season_number" to number,
                    "screenshot_uri" to catalogue.artworkUrl("series", seriesId))
            }
        return episodes.filter { "${seriesId}s${it.season}" == season }
            .filter { q["episode_id"].let { id -> id == null || id == "0" || id == it.id } }.map {
                linkedMapOf("id" to it.id, "name" to it.title, "season_number" to it.season, "episode_number" to it.number,
                    "cmd" to "/media/episode/${it.id}.mpg", "description" to it.fields["plot"], "duration" to clock(it.fields["duration"]),
                    "screenshot_uri" to catalogue.artworkUrl("series", seriesId))
            }
    }

    private fun row(programme: Catalogue.Programme, zone: ZoneId, now: Instant): Any {
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
        val archived = catalogue.archived(programme, now) && programme.end <= now
        return linkedMapOf("id" to programme.id, "ch_id" to programme.channel.id, "name" to programme.title,
            "descr" to programme.description, "time" to format.format(programme.start), "time_to" to format.format(programme.end),
            "duration" to programme.end.epochSecond - programme.start.epochSecond,
            "start_timestamp" to programme.start.epochSecond, "stop_timestamp" to programme.end.epochSecond,
            "mark_archive" to if (archived) 1 else 0).apply { if (archived) put("cmd", "auto /media/${programme.id}.mpg") }
    }

    private fun clock(seconds: Any?) = (seconds as Long).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

    /** A playable link under a fresh token, valid for six hours; the channel's for live and archive links. */
    private fun link(kind: String, file: String, channel: Catalogue.Channel? = null): String {
        val token = Ids.hex(12)
        links[token] = Times.now().plusSeconds(6 * 3600) to channel
        return "http://${Catalogue.STALKER_HOST}/play/$token/$kind/$file"
    }

    private fun play(call: Call) {
        val token = call.path.split('/').getOrNull(2)
        val (until, channel) = links[token] ?: return call.text(403, "link expired")
        if (!until.isAfter(Times.now())) return call.text(403, "link expired")
        catalogue.stream(call, channel)
    }
}
