/*
 * Outcomes of an analytics request: an opened run, an accepted sequence number, or a failure whose
 * fields are all optional.
 */
package biz.alvavan.universalplayer.analytics

sealed class AnalyticsResult {
    /**
     * By default, sequencing starts at 1, with a 30 s playing interval and a 60 s idle interval.
     */
    data class Opened(
        val runId: String,
        val nextSeq: Long = 1,
        val playingIntervalMs: Long =
            30000L,
        val idleIntervalMs: Long =
            60000L
    ) : AnalyticsResult()

    data class Accepted(val seq: Long) : AnalyticsResult()

    /** Failed request with optional status, retry delay and error code. */
    data class Failure(
        val status: Int? = null,
        val retryAfterMs: Long? = null,
        val code: String? = null
    ) : AnalyticsResult()
}
