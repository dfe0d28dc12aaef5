/*
 * Immutable app and device description for analytics, normally built by
 * AnalyticsAppMetadata.create after its checks.
 */
package biz.alvavan.universalplayer.analytics

data class AnalyticsApp(
  val versionName: String,
  val versionCode: Long,
  val deviceKind: String,
  val androidSdk: Int,
  /* Optional device model; absent when it could identify the device. */
  val deviceModel: String? = null,
)
