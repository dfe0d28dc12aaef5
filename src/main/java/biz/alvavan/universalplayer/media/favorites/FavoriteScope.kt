/*
 * Validated identity of a favorites scope, combining principal, access id, service and protocol.
 */
package biz.alvavan.universalplayer.media.favorites

import biz.alvavan.universalplayer.api.MediaProtocol

data class FavoriteScope(
    val principal: String,
    val accessId: Long,
    val service: String,
    val protocol: MediaProtocol
) {
    /**
     * Construction throws for a blank or over-128-character principal, a non-positive accessId, or
     * a service that is not 1–64 letters, digits, underscores or hyphens.
     */
    init {
        require(principal.isNotBlank() && principal.length <= 128)
        require(accessId > 0L)
        require(service.matches(Regex("[a-zA-Z0-9_-]{1,64}")))
    }

    /**
     * Fields are joined with NUL characters, so the key holds principal, accessId, service and
     * protocol.name in that order.
     */
    internal val storageKey: String
        get() = listOf(principal, accessId.toString(), service, protocol.name).joinToString("\u0000")
    override fun toString(): String = "FavoriteScope(accessId=$accessId, protocol=$protocol, principal=[redacted])"
}
