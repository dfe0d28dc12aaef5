/*
 * A signed-in member session as the backend issued it. toString hides the tokens.
 */
package biz.alvavan.universalplayer.api

class MemberSession(
    val accessToken: String,
    val refreshToken: String?,
    val sessionId: String?,
    val generation: Long,
    val accessExpiresAtMillis: Long,
    val deviceId: String,
) {
    override fun toString(): String = "MemberSession(generation=$generation, [redacted])"
}
