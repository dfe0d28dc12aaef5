/*
 * Stand-in (host side): the made-up catalogue of stubs/catalogue.json that the stand-in Xtream
 * provider and Stalker portal serve: live categories and channels with daily schedules laid over
 * the past 7 and coming 2 days (UTC) and, for some, their audio and subtitle languages, movies,
 * series with seasons and episodes. Also the channels' live and archive streams that both providers
 * answer (an HLS master playlist with those languages' renditions, else placeholder MPEG-TS), and
 * the artwork host: one generated placeholder PNG per channel, movie and series, in the item's colour.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal class Catalogue(data: Map<String, Any?>) {
    class Category(val id: String, val name: String, val adult: Boolean)
    class Channel(val id: String, val number: Int, val name: String, val category: String, val color: String,
                  val archiveDays: Int, val schedule: List<Triple<LocalTime, String, String>>,
                  val audio: List<String>, val subtitles: List<String>)
    class Programme(val id: String, val channel: Channel, val start: Instant, val end: Instant,
                    val title: String, val description: String)
    class Item(val id: String, val name: String, val category: String, val color: String, val fields: Map<String, Any?>) {
        val extension: String get() = fields["ext"] as? String ?: "mp4"
    }
    class Episode(val id: String, val title: String, val season: Int, val number: Int, val series: Item, val fields: Map<String, Any?>)

    val liveCategories: List<Category>
    val channels: List<Channel>
    val movieCategories: List<Category>
    val movies: List<Item>
    val seriesCategories: List<Category>
    val series: List<Item>
    val episodes: List<Episode>
    private val images = ConcurrentHashMap<String, ByteArray>()

    init {
        val live = data.obj("live")
        val schedules = live.obj("schedules").mapValues { (_, slots) ->
            (slots as List<*>).map { slot ->
                val (start, title, description) = (slot as List<*>).map { it as String }
                Triple(LocalTime.parse(start), title, description)
            }.sortedBy { it.first }
        }
        liveCategories = categories(live)
        channels = live.rows("channels").map {
            Channel(it.text("id"), (it["num"] as Long).toInt(), it.text("name"), it.text("category"), it.text("color"),
                (it["archive_days"] as Long).toInt(), schedules.getValue(it.text("schedule")), it.texts("audio"), it.texts("subtitles"))
        }
        val movieData = data.obj("movies")
        movieCategories = categories(movieData)
        movies = movieData.rows("items").map { Item(it.text("id"), it.text("name"), it.text("category"), it.text("color"), it) }
        val seriesData = data.obj("series")
        seriesCategories = categories(seriesData)
        series = seriesData.rows("items").map { Item(it.text("id"), it.text("name"), it.text("category"), it.text("color"), it) }
        episodes = series.flatMap { show ->
            show.fields.rows("seasons").flatMap { season ->
                val number = (season["number"] as Long).toInt()
                season.rows("episodes").mapIndexed { index, episode ->
                    Episode(episode.text("id"), episode.text("title"), number, index + 1, show, episode)
                }
            }
        }
    }

    fun adultCategory(id: String): Boolean =
        (liveCategories + movieCategories + seriesCategories).any { it.id == id && it.adult }

    /** Programmes of the channel that overlap [from, to), within the days the provider keeps. */
    fun programmes(channel: Channel, from: Instant, to: Instant): List<Programme> {
        val today = LocalDate.now(ZoneOffset.UTC)
        return (-PAST_DAYS..COMING_DAYS).flatMap { offset ->
            val day = today.plusDays(offset.toLong())
            channel.schedule.mapIndexed { index, (start, title, description) ->
                val begins = day.atTime(start).toInstant(ZoneOffset.UTC)
                val ends = channel.schedule.getOrNull(index + 1)?.let { day.atTime(it.first).toInstant(ZoneOffset.UTC) }
                    ?: day.plusDays(1).atTime(channel.schedule.first().first).toInstant(ZoneOffset.UTC)
                Programme(channel.id + DAY.format(day) + "%02d".format(index), channel, begins, ends, title, description)
            }
        }.filter { it.end > from && it.start < to }
    }

    /** True when the provider still keeps a recording of this past programme. */
    fun archived(programme: Programme, now: Instant): Boolean = programme.channel.archiveDays > 0 &&
        programme.start < now && programme.start > now.minusSeconds(programme.channel.archiveDays * 86_400L)

    /**
     * Answers a live or archive stream of the channel (null: a movie's or episode's), placeholder MPEG-TS unless the
     * channel names its languages. Then it is an HLS master playlist with an `#EXT-X-MEDIA` rendition per audio and
     * subtitle language and one video variant, whose URIs are the same path with `?rendition=` (a media playlist of
     * one segment) and `?segment=` (the segment: MPEG-TS, or WebVTT for subtitles).
     */
    fun stream(call: Call, channel: Channel?) {
        if (channel == null || channel.audio.isEmpty() && channel.subtitles.isEmpty())
            return call.reply(200, XtreamProvider.transportStream(), "video/mp2t")
        val renditions = listOf("video") + channel.audio.map { "audio-$it" } + channel.subtitles.map { "subtitles-$it" }
        val segment = call.query["segment"]; val rendition = call.query["rendition"]
        val file = call.path.substringAfterLast('/')
        fun playlist(lines: List<String>) =
            call.reply(200, (listOf("#EXTM3U") + lines).joinToString("\n", postfix = "\n").toByteArray(), "application/vnd.apple.mpegurl")
        fun media(type: String, language: String, default: Boolean) = "#EXT-X-MEDIA:TYPE=$type,GROUP-ID=\"${type.lowercase()}\"," +
            "LANGUAGE=\"$language\",NAME=\"${Locale.forLanguageTag(language).getDisplayLanguage(Locale.ENGLISH)}\"," +
            "DEFAULT=${if (default) "YES" else "NO"},AUTOSELECT=YES,URI=\"$file?rendition=${type.lowercase()}-$language\""
        when {
            (segment ?: rendition ?: "video") !in renditions -> call.text(404, "no such rendition")
            segment?.startsWith("subtitles-") == true -> call.reply(200,
                "WEBVTT\n\n00:00.000 --> 00:10.000\n${channel.name} (${segment.substringAfter('-')})\n".toByteArray(), "text/vtt")
            segment != null -> call.reply(200, XtreamProvider.transportStream(), "video/mp2t")
            rendition != null -> playlist(listOf("#EXT-X-TARGETDURATION:10", "#EXT-X-MEDIA-SEQUENCE:0", "#EXTINF:10.0,", "$file?segment=$rendition"))
            else -> playlist(channel.audio.mapIndexed { index, it -> media("AUDIO", it, index == 0) } +
                channel.subtitles.map { media("SUBTITLES", it, false) } +
                listOf("#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1.4d401f,mp4a.40.2\"" +
                    (if (channel.audio.isEmpty()) "" else ",AUDIO=\"audio\"") +
                    (if (channel.subtitles.isEmpty()) "" else ",SUBTITLES=\"subtitles\""), "$file?rendition=video"))
        }
    }

    fun artworkUrl(kind: String, id: String) = "https://$ART_HOST/$kind/$id.png"

    /** GET /{live|movie|series}/{id}.png on the artwork host. */
    fun artwork(call: Call) {
        val match = Regex("/(live|movie|series)/([0-9]+)\\.png").matchEntire(call.path)
        val color = match?.let { found ->
            val (kind, id) = found.destructured
            when (kind) {
                "live" -> channels.firstOrNull { it.id == id }?.color
                "movie" -> movies.firstOrNull { it.id == id }?.color
                else -> series.firstOrNull { it.id == id }?.color
            }
        } ?: return call.text(404, "no such image")
        val poster = match.groupValues[1] != "live"
        call.reply(200, images.getOrPut(call.path) { png(if (poster) 120 else 96, if (poster) 180 else 96, color) }, "image/png")
    }

    /** A solid placeholder: the item's colour with a lighter square in the middle. */
    private fun png(width: Int, height: Int, color: String): ByteArray {
        val rgb = color.chunked(2).map { it.toInt(16) }
        val light = rgb.map { it + (255 - it) * 2 / 5 }
        val side = minOf(width, height) / 2
        val pixels = ByteArrayOutputStream()
        for (y in 0 until height) {
            pixels.write(0)
            for (x in 0 until width) {
                val inside = x in (width - side) / 2 until (width + side) / 2 && y in (height - side) / 2 until (height + side) / 2
                (if (inside) light else rgb).forEach(pixels::write)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            out.write(int(body.size)); val typed = type.toByteArray() + body
            out.write(typed); out.write(int(CRC32().apply { update(typed) }.value.toInt()))
        }
        chunk("IHDR", int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(pixels.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    private fun categories(section: Map<String, Any?>) =
        section.rows("categories").map { Category(it.text("id"), it.text("name"), it["adult"] == true) }

    companion object {
        const val XTREAM_HOST = "xtream.standin"
        const val STALKER_HOST = "stalker.standin"
        const val ART_HOST = "art.standin"
        const val PAST_DAYS = 7
        const val COMING_DAYS = 2
        private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd")

        fun load(file: File) = Catalogue(Json.obj(file.readText()) ?: error("bad catalogue $file"))

        @Suppress("UNCHECKED_CAST")
        fun Map<String, Any?>.obj(key: String) = this[key] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        fun Map<String, Any?>.rows(key: String) = this[key] as List<Map<String, Any?>>
        fun Map<String, Any?>.text(key: String) = this[key] as String
        fun Map<String, Any?>.texts(key: String) = (this[key] as List<*>?).orEmpty().map { it as String }
    }
}
