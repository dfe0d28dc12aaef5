/*
 * Pure predicates that decide whether analytics may be switched on manually or automatically; an
 * instrumented run refuses both.
 */
package biz.alvavan.universalplayer.analytics

object AnalyticsActivation {
  /**
   * mayEnable passes only when the notice argument equals this exact string.
   */
  const val NOTICE = "analytics_test_notice_v1"

  fun mayEnable(debug: Boolean, instrumentation: Boolean, action: String?, notice: String?): Boolean =
    debug && !instrumentation && action == "enable" && notice == NOTICE

  fun mayAutoEnable(instrumentation: Boolean, enabledByBuild: Boolean, suppressed: Boolean): Boolean =
    !instrumentation && enabledByBuild && !suppressed
}
