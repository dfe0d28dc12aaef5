/*
 * A single analytics event record in which every field after uuid and type is optional.
 */
package biz.alvavan.universalplayer.analytics

data class AnalyticsEvent(
  val uuid: String,
  val type: String,
  val code: String? = null,
  val httpStatus: Int? = null,
  val accessId: Long? = null,
  val sampleMs: Long? = null,
)
