/*
 * Strictly validates a JSON payload into a fixed set of adult category and channel ids for one
 * expected access id. parse handles the five-field form, while parseV2 copies those five fields
 * into a fresh object, runs parse on it, then checks two extra per-id state maps against the id
 * sets. Any unexpected key, wrong JSON type, malformed or duplicate id, or size overrun throws.
 * Callers therefore get either a fully consistent projection or an exception.
 */
package biz.alvavan.universalplayer.parental

import org.json.JSONObject

data class AdultLiveProjection(
    val available: Boolean,
    val categoryIds: Set<String>,
    val channelIds: Set<String>,
    val revision: String,
    val categoryStates: Map<String, AdultClassification>? = null,
    val channelStates: Map<String, AdultClassification>? = null,
) {
    companion object {
        fun parse(data: JSONObject, expectedAccessId: Long): AdultLiveProjection {
            // The key set must match exactly, so extra keys and missing keys are both rejected.
            require(data.keys().asSequence().toSet() == setOf(
                "access_id", "available", "category_ids", "channel_ids", "revision"
            ))
            val accessId = data.opt("access_id")
            // The type is checked first, so a value such as 5.0 or "5" is rejected even though
            // getLong would coerce it.
            require((accessId is Int || accessId is Long) && data.getLong("access_id") == expectedAccessId)
            require(data.opt("available") is Boolean && data.opt("revision") is String)
            val categories = parseIds(data, "category_ids")
            val channels = parseIds(data, "channel_ids")
            val available = data.getBoolean("available")
            val revision = data.getString("revision")
            // An available projection carries a hex digest revision; an unavailable one must be entirely empty.
            val state = if (available) revision.matches(Regex("[a-f0-9]{64}"))
                        else revision.isEmpty() && categories.isEmpty() && channels.isEmpty()
            require(state)
            return AdultLiveProjection(available, categories, channels, revision)
        }

        private fun parseIds(obj: JSONObject, name: String): Set<String> {
            val array = obj.getJSONArray(name)
            // The size cap is checked before any element is read.
            require(array.length() <= 100_000)
            val ids = (0 until array.length()).map { index ->
                require(array.get(index) is String && array.getString(index).matches(Regex("[1-9][0-9]{0,18}")))
                // Nineteen digits can still exceed Long.MAX_VALUE (9223372036854775807), so for
                // example 9999999999999999999 fails here.
                require(array.getString(index).toLongOrNull() != null)
                array.getString(index)
            }.toSet()
            // Duplicate ids are rejected.
            require(ids.size == array.length())
            return ids
        }

        fun parseV2(data: JSONObject, expectedAccessId: Long): AdultLiveProjection {
            require(data.keys().asSequence().toSet() == setOf("access_id", "available",
                "category_ids", "channel_ids", "category_states", "channel_states",
                "revision"))
            // Validate the v1 subset of the fields with the v1 parser.
            val v1Fields = JSONObject().apply {
                listOf("access_id", "available", "category_ids", "channel_ids", "revision")
                    .forEach { put(it, data.get(it)) }
            }
            // The returned base has null state maps until the copy below.
            val base = parse(v1Fields, expectedAccessId)
            val categoryStates = data.parseV2States("category_states")
            val channelStates = data.parseV2States("channel_states")
            // An unavailable projection may carry no state entries at all.
            require(base.available || (categoryStates.isEmpty() && channelStates.isEmpty()))
            // The category ids must equal exactly the categories marked adult, so states {1:
            // adult, 2: general} require category_ids [1].
            require(base.categoryIds == categoryStates
                .filterValues { it == AdultClassification.ADULT }.keys)
            // Channels are checked one way only: each listed channel must be adult, but adult
            // channels in the states need not be listed.
            require(base.channelIds.all { channelStates[it] == AdultClassification.ADULT })
            return base.copy(categoryStates = categoryStates, channelStates = channelStates)
        }

        private fun JSONObject.parseV2States(name: String): Map<String, AdultClassification> {
            val states = getJSONObject(name)
            require(states.length() <= 200_000)
            return states.keys().asSequence().associateWith { key ->
                require(key.matches(Regex("[1-9][0-9]{0,18}")) &&
                    key.toLongOrNull() != null)
                // Only these three exact strings map, and any other value, including a non-string,
                // throws.
                when (states.get(key)) {
                    "general" -> AdultClassification.GENERAL
                    "adult" -> AdultClassification.ADULT
                    "unknown" -> AdultClassification.UNKNOWN
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }
}
