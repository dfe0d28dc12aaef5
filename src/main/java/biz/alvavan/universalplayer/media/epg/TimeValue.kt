/*
 * Holds one time field's JSON type, kind and raw text, plus an optional parsed local datetime;
 * null parts are left out of the JSON.
 */
package biz.alvavan.universalplayer.media.epg

import org.json.JSONObject

internal data class TimeValue(
    val jsonType: String,
    val kind: String,
    val raw: String?,
    val local: String? = null
) {
    fun json(): JSONObject = JSONObject().put("json_type", jsonType).put("kind", kind).apply {
        raw?.let { put("raw", it) }
        local?.let { put("parsed_local_datetime", it) }
    }
}
