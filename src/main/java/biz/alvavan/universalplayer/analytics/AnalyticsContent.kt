/*
 * Describes played content for analytics. sanitized rejects inconsistent records and replaces
 * suspicious references with SHA-256 hashes. sameIdentity compares records while ignoring the
 * title, and toString hides every field.
 */
package biz.alvavan.universalplayer.analytics

import java.security.MessageDigest

data class AnalyticsContent(
  val accessId: Long,
  val protocol: String,
  val kind: String,
  val contentRef: String,
  val programmeRef: String? = null,
  /* Only allowed for episodes. */
  val seriesRef: String? = null,
  val programmeStartEpoch: Long? = null,
  val programmeEndEpoch: Long? = null,
  val title: String? = null,
) {
  fun sanitized(): AnalyticsContent? {
    // Returns null for an access id outside 1 to Int.MAX_VALUE, an unknown protocol or kind, or a
    // blank content reference.
    if (accessId !in 1..Int.MAX_VALUE.toLong() || protocol !in setOf("stalker", "xtream") || kind !in setOf("live", "replay", "start_over", "movie", "episode") || contentRef.isBlank()) return null
    val programme = programmeStartEpoch != null || programmeEndEpoch != null
    // Programme times must come as a pair, both inside the accepted range, and the end must be
    // strictly after the start, so equal times fail.
    if (programme && (programmeStartEpoch == null || programmeEndEpoch == null || programmeStartEpoch !in 0..253_402_300_799L || programmeEndEpoch !in 0..253_402_300_799L || programmeEndEpoch <= programmeStartEpoch)) return null
    // Replay and start-over records require programme times.
    if (kind in setOf("replay", "start_over") && !programme) return null
    if (seriesRef != null && kind != "episode") return null
    // A bad title is dropped to null instead of rejecting the record.
    val cleanTitle = title?.takeIf { it.length in 1..255 && !it.contains(controls) && !it.contains(privateText) }
    return copy(
      contentRef = safeReference(contentRef),
      programmeRef = programmeRef?.let(::safeReference),
      seriesRef = seriesRef?.let(::safeReference),
      title = cleanTitle,
    )
  }

  /* Identity ignores the display title. */
  fun sameIdentity(other: AnalyticsContent): Boolean =
    copy(title = null) == other.copy(title = null)

  companion object {
    // Allows 1 to 190 characters that begin with a letter or digit.
    private val reference = Regex("""^[\p{L}\p{N}][\p{L}\p{N}._:+-]{0,189}$""")
    private val controls = Regex("""\p{C}""")
    // References that look like commands or private text are replaced by their hash.
    private val command = Regex("""^(?:https?|rtsp|rtmp|udp|ftp|file|content|intent|magnet|ffmpeg|auto):""", RegexOption.IGNORE_CASE)
    private val privateText = Regex("""(?:[a-z][a-z0-9+.-]*://|www\.|[a-z0-9._%+\-]+@[a-z0-9.\-]+\.[a-z]{2,}|\b[a-f0-9]{2}(?:[:-][a-f0-9]{2}){5}\b|\bm[ar]1_[a-f0-9]{64}\b|\bBearer\s+|\beyJ[a-z0-9_\-]*\.eyJ|\b(?:password|passwd|token|access_token|refresh_token|api_key|apikey|authorization|cookie|mac|username)\s*[:=])""", RegexOption.IGNORE_CASE)
    private fun safeReference(value: String): String {
      if (!value.matches(reference) || value.contains(privateText) || value.contains(command)) {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Yields "sha256:" plus 64 lowercase hex digits; masking with 0xff keeps negative bytes to
        // two digits each.
        return "sha256:" + digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
      }
      return value
    }
  }

   override fun toString(): String = """AnalyticsContent([redacted])"""
}
