/*
 * Streams a top-level JSON array of objects one record at a time, cutting out each object's text
 * by tracking brackets and strings and parsing only that text with JSONObject. Construction
 * already consumes the opening '[' and first '{', so it can throw. Each next() reads the rest of
 * one object and its separator, returning null once ']' and end of input were seen. A root object
 * is always rejected, as AUTHORIZATION when user_info.auth is 0, "0" or false.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import java.io.BufferedReader
import java.io.Reader
import org.json.JSONObject

class XtreamCatalogueReader(
    reader: Reader,
    private val cancellation: LiveCancellation,
    private val maxRecords: Int = 1_000_000,
    private val maxRecordBytes: Int = 256 * 1024,
    private val maxBodyBytes: Long = 256L * 1024L * 1024L,
    private val measurement: NativeCatalogueMeasurement = NativeCatalogueMeasurement()
) {
    init {
        require(maxRecords in 1..1_000_000)
        require(maxRecordBytes in 1..(256 * 1024))
        require(maxBodyBytes in 1..(256L * 1024L * 1024L))
    }
    private val input = if (reader is BufferedReader) reader else BufferedReader(reader, 8192)
    private var characters = 0L
    private var bodyBytes = 0L
    private var previousHighSurrogate = false
    var count = 0
        private set
    var complete = false
        private set

    /**
     * This block must follow the declarations of input and the counters, because initialize reads
     * through them.
     */
    init { measurement.framing { initialize() } }

    fun next(): JSONObject? = measurement.framing {
        cancellation.throwIfCancelled()
        if (complete) return@framing null
        // With maxRecords 2, a third call on an unfinished array throws LIMIT instead of returning
        // null.
        if (count >= maxRecords) throw LiveFailure(LiveError.LIMIT)
        val text = objectText()
        val record = measurement.json { JSONObject(text) }
        // A ',' must be followed by '{', which is consumed here so that the next objectText starts
        // inside the object. A ']' must be the last non-whitespace character of the input.
        count++
        when (nonWhitespace()) {
            ','.code -> if (nonWhitespace() != '{'.code) LibrarySafety.fail()
            ']'.code -> { finish(); return@framing record }
            else -> LibrarySafety.fail()
        }
        record
    }

    private fun initialize() {
        var first = nonWhitespace()
        // A byte order mark is skipped only as the very first character.
        if (first == 0xFEFF) first = nonWhitespace()
        when (first) {
            '{'.code -> {
                val text = objectText()
                val root = measurement.json { JSONObject(text) }
                if (nonWhitespace() != -1) LibrarySafety.fail()
                if (root.optJSONObject("user_info")?.opt("auth") in listOf(0, "0", false)) {
                    throw LiveFailure(LiveError.AUTHORIZATION)
                }
                LibrarySafety.fail()
            }
            '['.code -> {
                when (nonWhitespace()) {
                    ']'.code -> finish()
                    '{'.code -> Unit
                    else -> LibrarySafety.fail()
                }
            }
            else -> LibrarySafety.fail()
        }
    }

    private fun finish() {
        if (nonWhitespace() != -1) LibrarySafety.fail()
        complete = true
    }

    // The opening brace has already been consumed by the caller.
    private fun objectText(): String {
        val text = StringBuilder("{")
        // Holds the open brackets, with index 0 as the record's own brace. At most 31 containers
        // can be open, that is, 30 nested inside the record.
        val containers = CharArray(31)
        containers[0] = '{'
        var depth = 1
        var inString = false
        var escaped = false
        var size = 1
        var highSurrogate = false
        while (depth > 0) {
            val value = take()
            if (value < 0) LibrarySafety.fail()
            val character = value.toChar()
            // Record size is measured in UTF-8 bytes.
            size += when {
                value <= 0x7F -> 1
                value <= 0x7FF -> 2
                // A low surrogate after a high one adds 1 to the high one's 3, giving 4 for a
                // supplementary character. For example, 'a' counts 1, 'é' 2 and '€' 3.
                character.isLowSurrogate() && highSurrogate -> 1
                else -> 3
            }
            highSurrogate = character.isHighSurrogate()
            if (size > maxRecordBytes) throw LiveFailure(LiveError.LIMIT)
            text.append(character)
            if (inString) {
                // Raw control characters are rejected inside strings, as JSON requires.
                if (character.code < 0x20) LibrarySafety.fail()
                if (escaped) escaped = false
                else if (character == '\\') escaped = true
                else if (character == '"') inString = false
                continue
            }
            // Outside strings only quotes and brackets are tracked; other tokens are left for
            // JSONObject to validate.
            when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    if (depth >= 31) throw LiveFailure(LiveError.LIMIT)
                    containers[depth++] = character
                }
                '}', ']' -> {
                    val expected = if (character == '}') '{' else '['
                    if (containers[depth - 1] != expected) LibrarySafety.fail()
                    depth--
                }
            }
        }
        return text.toString()
    }

    private fun nonWhitespace(): Int {
        while (true) {
            val value = take()
            if (value != ' '.code && value != '\t'.code && value != '\n'.code && value != '\r'.code) return value
        }
    }

    private fun take(): Int {
        // Cancellation is polled on characters 0, 4096, 8192 and so on, not on every read.
        if (characters++ % 4096 == 0L) cancellation.throwIfCancelled()
        return input.read().also { value ->
            if (value >= 0) {
                val character = value.toChar()
                // bodyBytes counts every character taken, including whitespace and separators, and
                // is never reset between records.
                bodyBytes += when {
                    value <= 0x7F -> 1
                    value <= 0x7FF -> 2
                    character.isLowSurrogate() && previousHighSurrogate -> 1
                    else -> 3
                }
                previousHighSurrogate = character.isHighSurrogate()
                if (bodyBytes > maxBodyBytes) throw LiveFailure(LiveError.LIMIT)
            }
        }
    }

    companion object {
        const val MAX_DEPTH = 32
        const val MAX_RECORDS = 1_000_000
        const val MAX_RECORD_BYTES = 256 * 1024
    }
}
