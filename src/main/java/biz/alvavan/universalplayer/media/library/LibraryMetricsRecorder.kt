/*
 * Adds up per-request measurements into a running metrics summary; both methods are synchronized
 * on the instance, so concurrent callers see consistent totals. Each record call adds one sample's
 * counters and rebuilds the result, which snapshot returns as is.
 */
package biz.alvavan.universalplayer.media.library

class LibraryMetricsRecorder {
    /**
     * Durations stay in nanoseconds and turn into milliseconds only when the result is rebuilt, so
     * short samples still count: 400 samples of 0.5 ms give 200 ms, not 0.
     */
    private var httpNanos = 0L
    private var sessionNanos = 0L
    private var waitNanos = 0L
    private var operationNanos = 0L
    private var parseNanos = 0L
    private var result = LibraryProviderMetrics()

    @Synchronized
    fun record(
        kind: LibraryRequestClass,
        sample: LibraryRequestMeasurement,
        success: Boolean,
    ) {
        httpNanos += sample.httpNanos
        sessionNanos += sample.sessionNanos
        waitNanos += sample.waitNanos
        operationNanos += sample.elapsedNanos()
        parseNanos += sample.parseNanos
        // Requests not spent on acquiring a session
        val wireRequests = sample.httpRequests - sample.sessionRequests
        // Only the counter for the matching kind gets wireRequests; the other kinds add zero. A
        // sample that did not succeed adds one failed operation.
        result = result.copy(
            httpRequests = result.httpRequests + sample.httpRequests,
            httpMillis = httpNanos / 1_000_000L,
            sessionAcquisitions = result.sessionAcquisitions + sample.acquisitions,
            sessionMillis = sessionNanos / 1_000_000L,
            sessionHttpRequests = result.sessionHttpRequests + sample.sessionRequests,
            sessionWaitMillis = waitNanos / 1_000_000L,
            categoryRequests = result.categoryRequests + if (kind == LibraryRequestClass.CATEGORY) wireRequests else 0L,
            catalogueRequests = result.catalogueRequests + if (kind == LibraryRequestClass.CATALOGUE) wireRequests else 0L,
            detailRequests = result.detailRequests + if (kind == LibraryRequestClass.DETAIL) wireRequests else 0L,
            linkRequests = result.linkRequests + if (kind == LibraryRequestClass.LINK) wireRequests else 0L,
            failedOperations = result.failedOperations + if (success) 0L else 1L,
            operationMillis = operationNanos / 1_000_000L,
            jsonParseMillis = parseNanos / 1_000_000L,
        )
    }

    @Synchronized
    fun snapshot(): LibraryProviderMetrics = result
}
