/*
 * Collects secret strings, both supplied ones and scalar values found under secret-named keys in
 * JSON objects, and uses them to decide whether a time value may be reported. The factories
 * context and of build an instance and return null whenever a count or size limit is exceeded;
 * merge combines two instances under the same limits. time checks a value in a fixed order: its
 * JSON type, then its length and whether it contains a secret, then whether it parses, then
 * whether the parsed instant matches a secret. Only a value that passes every check is returned
 * with its text.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import java.util.ArrayDeque
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal class Privacy(private val secrets: List<String>) {
    // Instants parsed from the secrets themselves.
    private val secretInstants = secrets.mapNotNull { rawTime(it)?.second }.toSet()

    // Case-insensitive substring match against every known secret.
    fun contains(value: String): Boolean = secrets.any { value.contains(it, ignoreCase = true) }

    /**
     * An instant is blocked if it equals an instant parsed from a secret, or if its ISO,
     * epoch-second or epoch-millisecond text contains a secret; for example, secret "123" blocks
     * epoch second 1234 because "1234" contains "123".
     */
    fun blocks(value: Instant): Boolean =
        value in secretInstants ||
            contains(value.toString()) ||
            contains(value.epochSecond.toString()) ||
            contains(value.toEpochMilli().toString())

    /**
     * Returns this unchanged when other adds nothing. Otherwise it builds the distinct union and
     * returns null above 128 entries or when any entry is longer than 8192 characters, the same
     * limits the factories use.
     */
    fun merge(other: Privacy): Privacy? {
        if (secrets.containsAll(other.secrets)) return this

        val merged = (secrets + other.secrets).distinct()
        if (merged.size > 128) return null
        if (merged.any { it.length > 8192 }) return null
        return Privacy(merged)
    }

    fun time(value: Any?): TimeValue {
        val observedType =
            when (value) {
                null, JSONObject.NULL -> "null"
                is String -> "string"
                is Number -> "number"
                is Boolean -> "boolean"
                is JSONObject -> "object"
                is JSONArray -> "array"
                else -> "unknown"
            }

        // Null, booleans, objects, arrays and anything else get "unsupported" with no value.
        if (value !is String && value !is Number) {
            return TimeValue(
                jsonType = observedType,
                kind = "unsupported",
                raw =
                    null,
            )
        }

        val text = value.toString()
        // Text is withheld before parsing when it is over 48 characters or contains any secret,
        // ignoring case.
        if (text.length > 48 || contains(text)) {
            return TimeValue(
                jsonType = observedType,
                kind = "withheld",
                raw =
                    null,
            )
        }

        // rawTime yields a category and an optional instant; a null result means the text is not a
        // recognized time.
        val parsed =
            rawTime(text)
                ?: return TimeValue(
                    jsonType = observedType,
                    kind = "unrecognized",
                    raw =
                        null,
                )
        val parsedInstant = parsed.second
        // This catches a secret that appears in another form, such as epoch digits, when the text
        // itself did not contain it. It runs only when parsing produced an instant.
        if (parsedInstant != null && blocks(parsedInstant)) {
            return TimeValue(
                jsonType = observedType,
                kind = "withheld",
                raw =
                    null,
            )
        }
        return TimeValue(
            jsonType = observedType,
            kind = parsed.first,
            raw = text,
            local =
                if (parsed.first == "datetime_without_timezone") {
                    // For a time without a timezone, the space between the date and the time
                    // becomes 'T'.
                    text.replace(' ', 'T')
                } else {
                    null
                },
        )
    }

    companion object {
        // Field names whose scalar values are treated as secrets.
        private val SECRET_KEYS = setOf(
            "token", "access_token", "refresh_token", "password", "passwd", "username",
            "login", "mac", "device_id", "device_id2", "device_id_1", "device_id_2", "sn",
            "serial", "serial_number", "cookie", "cookies", "authorization", "api_key",
            "email", "phone",
        )

        /**
         * Scans only the top-level keys of each container; nested objects are not visited. Key
         * names are lowercased with Locale.ROOT, so "Token" matches "token".
         */
        fun context(
            containers: Collection<JSONObject>,
            supplied: List<String>,
        ): Privacy? {
            if (supplied.size > 128) return null

            val rawSecrets = mutableListOf<String>()
            supplied.forEach { if (it.isNotEmpty()) rawSecrets.add(it) }
            for (root in containers) {
                // A container with more than 512 keys rejects the whole context.
                if (root.length() > 512) return null
                val keys = root.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val value = root.opt(name)
                    if (name.lowercase(Locale.ROOT) in SECRET_KEYS &&
                        (value is String || value is Number)
                    ) {
                        val scalar = value.toString()
                        if (scalar.isNotEmpty()) rawSecrets.add(scalar)
                    }
                }
            }
            // Limits are counted before duplicates are removed, so 129 copies of one value still
            // return null.
            if (rawSecrets.size > 128) return null
            if (rawSecrets.any {
                    it.length > 8192
                }
            ) {
                return null
            }
            return Privacy(rawSecrets.distinct())
        }

        /**
         * Walks the row and its nested objects breadth-first, collecting secrets like context
         * does.
         */
        fun of(
            row: JSONObject,
            supplied: List<String>,
        ): Privacy? {
            if (supplied.size > 128) return null

            val rawSecrets = mutableListOf<String>()
            supplied.forEach { if (it.isNotEmpty()) rawSecrets.add(it) }
            val pending = ArrayDeque<JSONObject>().apply { add(row) }
            var inspected = 0
            while (pending.isNotEmpty()) {
                // More than 16 visited objects rejects the row, which bounds the work on deeply
                // nested input.
                inspected++
                if (inspected > 16) return null
                val node = pending.removeFirst()
                if (node.length() > 512) return null
                val keys = node.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val value = node.opt(name)
                    if (name.lowercase(Locale.ROOT) in SECRET_KEYS &&
                        (value is String || value is Number)
                    ) {
                        val scalar = value.toString()
                        if (scalar.isNotEmpty()) rawSecrets.add(scalar)
                    }
                    // Only direct JSONObject values are queued; objects inside JSONArray values
                    // are never inspected.
                    if (value is JSONObject) pending.add(value)
                }
            }
            if (rawSecrets.size > 128) return null
            if (rawSecrets.any {
                    it.length > 8192
                }
            ) {
                return null
            }
            return Privacy(rawSecrets.distinct())
        }
    }
}
