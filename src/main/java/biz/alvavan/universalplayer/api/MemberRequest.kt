/*
 * One member API request: target, method, optional JSON body and bearer token. toString hides the
 * body and the token.
 */
package biz.alvavan.universalplayer.api

import java.net.URL

class MemberRequest(
    val url: URL,
    val method: String,
    val body: ByteArray?,
    val accessToken: String?,
) {
    override fun toString(): String = "MemberRequest($method ${url.path}, [redacted])"
}
