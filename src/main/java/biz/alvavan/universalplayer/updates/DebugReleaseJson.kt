/*
 * Reads and writes the JSON release descriptor. parse enforces a size cap, exactly the nine known
 * keys, a channel match, ranges and formats, and turns any exception into UpdateFailure. encode
 * writes the same keys, so parse accepts its output when the values fit those limits.
 */
package biz.alvavan.universalplayer.updates

import org.json.JSONObject
import org.json.JSONTokener
import java.time.Instant

object DebugReleaseJson {
    private val fields = setOf(
        "channel", "version_code", "version_name", "apk_url", "sha256", "force_update",
        "notes_fr", "notes_en", "published_at",
    )
    const val MAX_BYTES = 64 * 1024

    fun parse(body: String, expectedChannel: String = "debug"): DebugRelease = try {
        require(expectedChannel in setOf("debug", "official"))
        // The cap counts UTF-8 bytes, so multibyte text hits 64 KiB in fewer characters.
        require(body.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val tokener = JSONTokener(body)
        val root = tokener.nextValue() as? JSONObject ?: throw UpdateFailure()
        require(tokener.nextClean() == '\u0000')
        // Exact set equality rejects both missing and extra keys.
        require(root.keys().asSequence().toSet() == fields)
        require(root.text("channel", 16) == expectedChannel)
        val rawCode = root.opt("version_code")
        // Rejects fractional numbers like 3.5 and quoted values like "3".
        require(rawCode is Int || rawCode is Long)
        val code = (rawCode as Number).toLong()
        // This upper bound keeps the later toInt from overflowing.
        require(code in 1L..Int.MAX_VALUE.toLong())
        val name = root.text("version_name", 80)
        require(name.isNotBlank() && name.none(Char::isISOControl))
        val url = root.text("apk_url", 4_096)
        validateHttpsUrl(url)
        val sha = root.text("sha256", 64)
        require(sha.matches(Regex("[a-fA-F0-9]{64}")))
        val force = root.opt("force_update") as? Boolean ?: throw IllegalArgumentException()
        val fr = root.text("notes_fr", 8_000)
        val en = root.text("notes_en", 8_000)
        val published = Instant.parse(root.text("published_at", 64))
        // sha256 is lowercased, so hex in either case gives the same stored value.
        DebugRelease(code.toInt(), name, url, sha.lowercase(), force, fr, en, published)
    } catch (e: Exception) {
        throw UpdateFailure()
    }

    fun encode(release: DebugRelease, channel: String): String = JSONObject()
        .put("channel", channel)
        .put("version_code", release.versionCode)
        .put("version_name", release.versionName)
        .put("apk_url", release.apkUrl)
        .put("sha256", release.sha256)
        .put("force_update", release.forceUpdate)
        .put("notes_fr", release.notesFr)
        .put("notes_en", release.notesEn)
        .put("published_at", release.publishedAt.toString())
        .toString()

    /**
     * A missing or non-string value throws. The limit counts UTF-16 chars.
     */
    private fun JSONObject.text(key: String, max: Int): String =
        (opt(key) as? String ?: throw UpdateFailure()).also { require(it.length <= max) }
}
