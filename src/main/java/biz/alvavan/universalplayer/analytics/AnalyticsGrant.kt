/*
 * Holds an owner's bearer credential with its revision and an epoch that defaults to zero.
 */
package biz.alvavan.universalplayer.analytics

class AnalyticsGrant(
  val owner: String,
  val revision: Long,
  val bearer: String,
  val epoch: Long = 0L,
) {
  /* Keeps the bearer out of logs. */
  override fun toString(): String = "AnalyticsGrant([redacted])"
}
