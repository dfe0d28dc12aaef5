/*
 * Turns provider guide payloads into the EpgEvents of one channel. Xtream's get_simple_data_table
 * gives {"epg_listings": [...]} (or a bare array) with base64 titles and descriptions; a Stalker
 * page gives {"data": [...]} with plain text. Times come from the epoch-second fields, else from
 * "YYYY-MM-DD HH:MM:SS" text read as UTC. Rows that are malformed, end before they start, miss the
 * window, name another channel (Stalker) or carry a secret are dropped.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.media.live.LiveCancellation
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object EpgParsers {
    fun xtream(
        payload: Any,
        channelId: String,
        window: EpgWindow,
        secrets: List<String>,
        cancellation: LiveCancellation,
    ): List<EpgEvent> {
        val rows = payload as? JSONArray ?: (payload as? JSONObject)?.optJSONArray("epg_listings") ?: return emptyList()
        return events(rows, cancellation) { row ->
            event(
                row, channelId, window, secrets,
                id = scalar(row.opt("id")),
                title = base64Text(row.opt("title")),
                description = base64Text(row.opt("description")),
                start = time(row, "start_timestamp", "start"),
                end = time(row, "stop_timestamp", "end", "stop"),
                archive = flag(row.opt("has_archive")),
            )
        }
    }

    fun stalker(
        root: JSONObject,
        channelId: String,
        window: EpgWindow,
        secrets: List<String>,
        cancellation: LiveCancellation,
    ): List<EpgEvent> {
        val rows = root.optJSONArray("data") ?: return emptyList()
        return events(rows, cancellation) { row ->
            val owner = listOf("ch_id", "channel_id").firstNotNullOfOrNull { key -> row.opt(key)?.takeIf { !row.isNull(key) } }
            if (owner != null && scalar(owner) != channelId) return@events null
            event(
                row, channelId, window, secrets,
                id = listOf("id", "event_id", "program_id").firstNotNullOfOrNull { scalar(row.opt(it)) },
                title = (row.opt("name") as? String)?.takeIf { it.isNotBlank() } ?: row.opt("title") as? String,
                description = (row.opt("descr") ?: row.opt("description")) as? String,
                start = time(row, "start_timestamp", "time", "start", "start_time"),
                end = time(row, "stop_timestamp", "time_to", "end", "end_time"),
                archive = flag(row.opt("mark_archive")),
            )
        }
    }

    private fun events(rows: JSONArray, cancellation: LiveCancellation, build: (JSONObject) -> EpgEvent?): List<EpgEvent> =
        (0 until rows.length()).mapNotNull { index ->
            cancellation.throwIfCancelled()
            rows.optJSONObject(index)?.let(build)
        }.distinct().sortedBy { it.startInstant }

    private fun event(
        row: JSONObject,
        channelId: String,
        window: EpgWindow,
        secrets: List<String>,
        id: String?,
        title: String?,
        description: String?,
        start: Instant?,
        end: Instant?,
        archive: Boolean?,
    ): EpgEvent? {
        // Texts are clipped to what EpgRetention.normalize accepts (1,024 and 8,192 characters).
        val name = title?.replace(Regex("[\\s\\p{Cc}]+"), " ")?.trim()?.take(1_024)?.takeIf { it.isNotEmpty() } ?: return null
        if (start == null || end == null || end <= start || start >= window.end || end <= window.start) return null
        val text = description?.trim().orEmpty().take(8_192)
        val values = row.keys().asSequence().mapNotNull { row.opt(it)?.toString() }.toList() + listOf(name, text)
        // Like XtreamLiveAdapter's labels, a secret under six characters must match a whole value.
        if (secrets.any { secret ->
                secret.isNotBlank() && values.any {
                    if (secret.length < 6) it.equals(secret, ignoreCase = true) else it.contains(secret, ignoreCase = true)
                }
            }
        ) return null
        return EpgEvent(id, channelId, name, text, start, end, archive)
    }

    private fun scalar(value: Any?): String? = when (value) {
        is String -> value.trim().takeIf { it.isNotEmpty() && it.length <= 128 }
        is Int, is Long -> value.toString()
        else -> null
    }

    private fun flag(value: Any?): Boolean? = when (value) {
        true, 1, 1L, "1" -> true
        false, 0, 0L, "0" -> false
        else -> null
    }

    // The first field present decides: epoch seconds as a number or digits, else a UTC date-time.
    private fun time(row: JSONObject, vararg fields: String): Instant? {
        val value = fields.firstNotNullOfOrNull { field -> row.opt(field)?.takeIf { !row.isNull(field) && it.toString().isNotBlank() } }
        val text = value?.toString()?.trim() ?: return null
        return try {
            when {
                value is Number || text.matches(Regex("[0-9]{9,10}")) -> Instant.ofEpochSecond(text.toLong())
                text.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}[ T][0-9]{2}:[0-9]{2}:[0-9]{2}")) ->
                    LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    // Xtream base64-encodes its texts; a value that does not decode to valid UTF-8 is kept as sent.
    private fun base64Text(value: Any?): String? {
        val raw = value as? String ?: return null
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Base64.getDecoder().decode(raw)))
                .toString()
        } catch (_: Exception) {
            raw
        }
    }
}
