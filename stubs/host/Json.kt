/*
 * Stand-in (host side): a tiny JSON reader and writer for the stand-in servers, which run outside
 * Robolectric's sandbox where org.json is not available. Objects read as LinkedHashMap, arrays as
 * List, whole numbers as Long, other numbers as Double.
 */
package standin

internal object Json {
    /**
     * Malformed text throws IllegalArgumentException from require, IllegalStateException from
     * error, or an index or number-format exception from the reader, whereas org.json's
     * JSONTokener.nextValue reports syntax errors as JSONException.
     */
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        space()
        require(at == text.length) { "trailing data" }
        value
    }

    /** The body as an object, or null when it is not exactly one JSON object. */
    fun obj(text: String): Map<String, Any?>? = runCatching { parse(text) }.getOrNull()?.let {
        // Text that is not one JSON object gives null here, whereas org.json's JSONObject(String)
        // throws JSONException for it.
        @Suppress("UNCHECKED_CAST")
        it as? Map<String, Any?>
    }

    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value.toString())
            is Number -> out.append(value.toDouble().toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(out, key.toString()); out.append(':'); append(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item -> if (index > 0) out.append(','); append(out, item) }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c < ' ' || c == '\u2028' || c == '\u2029' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun space() { while (at < text.length && text[at] in " \t\r\n") at++ }

        fun value(): Any? {
            space()
            require(at < text.length) { "end of input" }
            return when (text[at]) {
                '{' -> {
                    at++
                    val map = LinkedHashMap<String, Any?>()
                    space()
                    if (text[at] == '}') { at++; return map }
                    while (true) {
                        space()
                        require(text[at] == '"')
                        val key = string()
                        space(); require(text[at++] == ':')
                        map[key] = value()
                        space()
                        when (text[at++]) { ',' -> continue; '}' -> return map; else -> error("object") }
                    }
                    @Suppress("UNREACHABLE_CODE") map
                }
                '[' -> {
                    at++
                    val list = ArrayList<Any?>()
                    space()
                    if (text[at] == ']') { at++; return list }
                    while (true) {
                        list += value()
                        space()
                        when (text[at++]) { ',' -> continue; ']' -> return list; else -> error("array") }
                    }
                    @Suppress("UNREACHABLE_CODE") list
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(name: String, result: Any?): Any? {
            require(text.startsWith(name, at)); at += name.length; return result
        }

        fun number(): Any {
            val start = at
            while (at < text.length && text[at] in "+-0123456789.eE") at++
            val raw = text.substring(start, at)
            require(raw.isNotEmpty())
            return raw.toLongOrNull() ?: raw.toDouble()
        }

        fun string(): String {
            at++
            val out = StringBuilder()
            while (true) {
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> when (val e = text[at++]) {
                        'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        else -> out.append(e)
                    }
                    c < ' ' -> error("control character")
                    else -> out.append(c)
                }
            }
        }
    }
}
