/*
 * Accumulates elapsed times and request counts for one load, using a nanosecond clock that
 * defaults to System.nanoTime. HTTP calls are wrapped in http and session work in session.
 * waitingForSessionMonitor must come before enteredSessionMonitor, or the wait is measured from
 * construction or from the previous wait mark.
 */
package biz.alvavan.universalplayer.media.library

/** Сбор метрик времени и числа запросов одного load. */
class LibraryRequestMeasurement(private val nanos: () -> Long = System::nanoTime) {
    private val started = nanos()
    private var waitingAt = started

    var sessionRequests = 0L
        private set
    var httpRequests = 0L
        private set
    var acquisitions = 0L
        private set
    var waitNanos = 0L
        private set
    var sessionNanos = 0L
        private set
    var httpNanos = 0L
        private set
    var parseNanos = 0L
        private set

    fun waitingForSessionMonitor() { waitingAt = nanos() }
    /**
     * Negative differences are clamped to zero, so a clock that steps backwards never lowers the
     * totals.
     */
    fun enteredSessionMonitor() { waitNanos += (nanos() - waitingAt).coerceAtLeast(0L) }
    fun recordParse(elapsed: Long) { parseNanos += elapsed.coerceAtLeast(0L) }

    fun <T> http(block: () -> T): T {
        val httpStarted = nanos()
        httpRequests++
        try { return block() } finally {
            httpNanos += (nanos() - httpStarted).coerceAtLeast(0L)
        }
    }

    /**
     * Covers streaming responses, whose duration the caller measures itself instead of wrapping a
     * block.
     */
    fun recordStreamingHttp(nanos: Long) { httpRequests++; httpNanos += nanos.coerceAtLeast(0L) }

    fun <T> session(acquiring: Boolean, block: () -> T): T {
        val sessionStarted = nanos()
        val requestsBefore = httpRequests
        if (acquiring) acquisitions++
        try { return block() } finally {
            sessionNanos += (nanos() - sessionStarted).coerceAtLeast(0L)
            // Credits only the HTTP requests made while the block ran, taken from the httpRequests
            // delta: with 5 before and 8 after, 3 is added.
            sessionRequests += httpRequests - requestsBefore
        }
    }

    fun elapsedNanos(): Long = (nanos() - started).coerceAtLeast(0L)
}
