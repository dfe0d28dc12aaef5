/*
 * Fetches the adult live projection for one chosen access. The base URL is checked once at
 * construction. Each load then sends an authenticated GET carrying the access id and unwraps the
 * JSON envelope under the same byte cap the transport uses. The result goes to
 * AdultLiveProjection.parseV2. Any error on that path that is not already an ApiFailure is
 * reported as a transport failure.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.parental.AdultLiveProjection
import java.net.URI
import java.net.URL

/**
 * Lecture adulte par accès choisi : parental-live-v2.php.
 */
class AdultLiveApi(baseUrl: String, private val transport: MemberTransport = HttpsMemberTransport(MAX_PROJECTION_BYTES)) {
    // Seule une base HTTPS avec hôte, sans identifiants, requête ni fragment est acceptée.
    private val base = baseUrl.trimEnd('/').also { candidate ->
        val uri = URI(candidate)
        require(
            uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null &&
                uri.port in -1..65535 && uri.port != 0 &&
                Regex("(?:/[A-Za-z0-9_-]+)*/?").matches(uri.rawPath ?: "")
        )
    }

    fun load(session: MemberSession, accessId: Long): AdultLiveProjection {
        // A zero or negative id throws IllegalArgumentException before the try, so it never
        // becomes an ApiFailure.
        require(accessId > 0L)
        return try {
            val url = URL("$base/member/api/v1/parental-live-v2.php?access_id=$accessId")
            val root = MemberJson.envelope(
                transport.execute(
                    MemberRequest(url, "GET", null, session.accessToken)
                ),
                MAX_PROJECTION_BYTES
            )
            AdultLiveProjection.parseV2(root, accessId)
        } catch (failure: ApiFailure) {
            throw failure
        } catch (_: Exception) {
            throw ApiFailure.transport()
        }
    }

    companion object {
        const val MAX_PROJECTION_BYTES = 12_582_912
    }
}
