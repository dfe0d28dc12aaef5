/*
 * Validates an HTTPS base URL once and appends the analytics path to form the endpoint, then sends
 * each request. The bearer's shape is checked and the request encoded, the bytes go to the
 * transport, and AnalyticsWire.decode builds the result with a wall-clock reading taken after the
 * response arrives.
 */
package biz.alvavan.universalplayer.analytics

import java.net.URI
import java.net.URL

class AnalyticsHttpApi(
    baseUrl: String,
    private val transport: AnalyticsHttpTransport = AnalyticsHttpsTransport(),
    private val wallClockMs: () -> Long = { System.currentTimeMillis() },
) {
    private val endpoint: URL

    init {
        endpoint = try {
            val uri = URI(baseUrl)
            // Only https with a host, no user info, query or fragment, port -1 or 1..65535, and a
            // path of letters, digits, underscore, hyphen and slash will pass.
            require(
                uri.scheme == "https" &&
                    uri.host?.isNotEmpty() == true &&
                    uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                    uri.port in (-1..65535) && uri.port != 0 &&
                    uri.rawPath.orEmpty().matches(Regex("[/A-Za-z0-9_-]*")),
            )
            URL(baseUrl.trimEnd('/') + "/member/api/v1/analytics.php")
        } catch (_: Exception) {
            throw IllegalArgumentException("Invalid MEMBER Analytics base")
        }
    }

    fun send(request: AnalyticsRequest, bearer: String): AnalyticsResult {
        val body = try {
            require(bearer.matches(Regex("ma1_[a-f0-9]{64}")))
            AnalyticsWire.encode(request)
        } catch (_: Exception) {
            return AnalyticsResult.Failure(400, null, "invalid_input")
        }
        val response = try {
            transport.execute(AnalyticsHttpRequest(endpoint, body, bearer))
        } catch (_: Exception) {
            return AnalyticsResult.Failure(null, null, "transport_unavailable")
        }
        return AnalyticsWire.decode(request, response, wallClockMs())
    }
}
