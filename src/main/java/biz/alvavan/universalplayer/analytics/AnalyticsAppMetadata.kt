/*
 * Validates raw version and SDK values, classifies the device from the TV flag and smallest width,
 * and filters the model string. It returns null instead of an AnalyticsApp when a core value is
 * out of range.
 */
package biz.alvavan.universalplayer.analytics

object AnalyticsAppMetadata {
  /* Returns null when the version or SDK values are invalid. */
  fun create(
    versionName: String?,
    versionCode: Long,
    sdk: Int,
    model: String?,
    television: Boolean,
    smallestWidthDp: Int,
  ): AnalyticsApp? {
    // A version name must start with a letter or digit and be 1 to 40 characters long.
    if (
      versionName == null ||
      !Regex("""[A-Za-z0-9][A-Za-z0-9._+ -]{0,39}""").matches(versionName) ||
      versionCode !in 1..2_100_000_000 ||
      sdk !in 1..1_000
    ) {
      return null
    }

    val deviceKind = when {
      /* A detected TV wins over the reported screen width. */
      television -> "tv"
      // For example, 600 dp gives tablet, 599 gives phone, and 0 or a negative width gives
      // unknown.
      smallestWidthDp >= 600 -> "tablet"
      smallestWidthDp > 0 -> "phone"
      else -> "unknown"
    }

    // Model strings are device-controlled; drop any that look like secrets,
    // hardware addresses, serials or UUIDs.
    val safeModel = model?.trim()?.takeIf {
      it.matches(Regex("""[\p{L}\p{N}][\p{L}\p{N} ._+()\-]{0,79}""")) &&
        !it.contains(Regex("""(?i)token|password|bearer|ma1_|mr1_""")) &&
        !it.contains(Regex("""\b(?:[a-f0-9]{2}(?:[:-][a-f0-9]{2}){5}|[a-f0-9]{32}|[a-f0-9]{64}|[0-9]{12,})\b""", RegexOption.IGNORE_CASE)) &&
        !it.contains(Regex("""[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}""", RegexOption.IGNORE_CASE))
    }

    // An unacceptable model only becomes null and never rejects the whole result.
    return AnalyticsApp(versionName, versionCode, deviceKind, sdk, safeModel)
  }
}
