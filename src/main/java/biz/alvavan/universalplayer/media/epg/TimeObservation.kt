/*
 * Captures one event's time fields as read from an endpoint, picks start and end instants, derives
 * a duration and identity key from them, and serialises the whole record, including every raw
 * field, to a JSONObject.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import org.json.JSONObject

internal data class TimeObservation(
    val endpoint: String,
    val channelId: String,
    val eventId: String?,
    val titleHash: String?,
    val values: Map<String, TimeValue>,
    val startField: String?,
    val endField: String?,
    val start: Instant?,
    val end: Instant?,
    val eventIdHash: String? = null
) {
    /**
     * Milliseconds from start to end, or null if either is missing or end is not after start; for
     * example, 10:00 to 10:30 gives 1800000.
     */
    val duration: Long?
        get() = start?.let { value ->
            end?.takeIf { it > value }?.toEpochMilli()?.minus(value.toEpochMilli())
        }

    /**
     * Title-based key, present only when a title hash and a positive duration both exist.
     */
    val fallback: String? get() = titleHash?.let { title -> duration?.let { "$channelId|$title|$it" } }

    /**
     * Prefers the event id, then its hash, then the fallback key; the id, id_hash and fallback
     * markers keep the three kinds of key apart.
     */
    val identity: String?
        get() = eventId?.let { "$channelId|id|$it" }
            ?: eventIdHash?.let { "$channelId|id_hash|$it" }
            ?: fallback?.let { "$it|fallback" }

    fun json(): JSONObject = JSONObject()
        .put("endpoint", endpoint)
        .put("channel_id", channelId)
        .put("zone_interpretation", "existing_parser_unchanged").apply {
            eventId?.let { put("event_id", it) }
            eventIdHash?.let { put("event_id_hash", it) }
            titleHash?.let { put("title_hash", it) }
            put("time_fields", JSONObject().apply { values.forEach { (k, v) -> put(k, v.json()) } })
            startField?.let { put("selected_start_field", it) }
            endField?.let { put("selected_end_field", it) }
            start?.let {
                put("normalized_start_epoch_ms", it.toEpochMilli())
                put("normalized_start_instant", it.toString())
            }
            end?.let {
                put("normalized_end_epoch_ms", it.toEpochMilli())
                put("normalized_end_instant", it.toString())
            }
        }
}
