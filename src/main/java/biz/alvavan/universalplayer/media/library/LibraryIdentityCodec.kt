/*
 * Serializes a JSON field set into a versioned byte identity and reads it back with strict checks.
 * write stamps v, protocol and record into the fields, rejects payloads over 65,536 bytes and
 * stores small ones raw. Larger ones are deflated behind a four-byte marker. read recognises the
 * marker, inflates under the same 65,536 cap, decodes strict UTF-8 and accepts only one JSON
 * object whose stamps match the expected protocol and record. string, optionalString and
 * verifyMetadata then validate single fields, and every rejection goes through LibrarySafety.fail.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.LiveCancellation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal object LibraryIdentityCodec {
    private val packed = byteArrayOf(0x4c, 0x49, 0x44, 0x31)

    /**
     * Produces 64 lowercase hex characters, two per byte of the 32-byte hash; masking with 0xff
     * stops negative bytes from formatting with a sign.
     */
    fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }

    @Throws(IOException::class, JSONException::class)
    fun write(
        protocol: String,
        type: String,
        fields: JSONObject,
    ): LibraryPrivateIdentity {
        // put changes and returns the caller's own JSONObject, so the passed fields gain v,
        // protocol and record, and any existing keys with those names are overwritten.
        val bytes = fields.put("v", 1)
            .put("protocol", protocol).put("record", type)
            .toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > 65_536) LibrarySafety.fail()
        // Payloads up to 24,576 bytes stay plain JSON; that text starts with '{', so it cannot
        // begin with the marker bytes.
        if (bytes.size <= 24_576) return LibraryPrivateIdentity(bytes)
        val output = ByteArrayOutputStream().apply {
            write(packed)
            // Closing through use finishes the deflate stream before toByteArray; without it the
            // compressed data would be truncated.
            DeflaterOutputStream(this).use { it.write(bytes) }
        }
        return LibraryPrivateIdentity(output.toByteArray())
    }

    fun read(
        identity: LibraryPrivateIdentity,
        protocol: String,
        type: String,
    ): JSONObject {
        var source = identity.copyBytes()
        // Only a leading four-byte match with the marker selects inflation; any other input is
        // treated as raw JSON.
        val decoded = if (source.size >= packed.size && source.take(packed.size) == packed.toList()) {
            val output = ByteArrayOutputStream()
            InflaterInputStream(ByteArrayInputStream(source, packed.size, source.size - packed.size)).use { input ->
                val chunk = ByteArray(4096)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // The cap is checked before each write, so exactly 65,536 inflated bytes pass
                    // but one more fails, which bounds what a small compressed input can expand
                    // to.
                    if (output.size() + read > 65_536) LibrarySafety.fail()
                    output.write(chunk, 0, read)
                }
            }
            output.toByteArray()
        } else {
            source
        }
        // REPORT makes malformed UTF-8 throw instead of being silently replaced.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(decoded)).toString()
        LibrarySafety.boundJson(text, LiveCancellation())
        val tokener = JSONTokener(text)
        val value = tokener.nextValue() as? JSONObject ?: LibrarySafety.fail()
        if (tokener.nextClean() != '\u0000' || value.opt("v") != 1 ||
            value.opt("protocol") != protocol || value.opt("record") != type
        ) LibrarySafety.fail()
        return value
    }

    /**
     * Accepts only non-empty strings of at most max characters with no control characters or DEL;
     * numbers and other types fail instead of being converted.
     */
    fun string(value: JSONObject, key: String, max: Int = 128): String =
        (value.opt(key) as? String)?.takeIf {
            it.isNotEmpty() && it.length <= max && it.all { character ->
                character >= ' ' && character != '\u007F'
            }
        } ?: LibrarySafety.fail()

    /**
     * An absent key or JSON null gives null; any other value must pass string.
     */
    fun optionalString(value: JSONObject, key: String, max: Int = 128): String? =
        if (!value.has(key) || value.isNull(key)) null else string(value, key, max)

    /**
     * Each text field must come back unchanged from clean, so anything the cleaner would alter
     * counts as invalid; durationSeconds must fall within 0..604,800, and artworkKey must be
     * "artwork:" plus 64 lowercase hex characters, the form digest produces.
     */
    fun verifyMetadata(value: LibraryMetadata, clean: (Any?, Int) -> String?) {
        listOf(value.plot to 4_000, value.year to 32, value.rating to 32,
            value.genre to 256, value.cast to 1_000, value.director to 256).forEach { (text, max) ->
            if (text != null && clean(text, max) != text) LibrarySafety.fail()
        }
        value.durationSeconds?.let { if (it !in 0..604_800) LibrarySafety.fail() }
        value.artworkKey?.let { key ->
            if (!Regex("artwork:[0-9a-f]{64}").matches(key)) LibrarySafety.fail()
        }
    }
}
