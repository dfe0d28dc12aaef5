/*
 * Abstracts the POST so AnalyticsHttpApi can run over any transport, with failures surfacing as
 * AnalyticsTransportFailure.
 */
package biz.alvavan.universalplayer.analytics

interface AnalyticsHttpTransport {
    @Throws(AnalyticsTransportFailure::class)
    fun execute(request: AnalyticsHttpRequest): AnalyticsHttpResponse
}
