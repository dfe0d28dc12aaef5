/*
 * Scopes recent-channel history to one access id, protocol and source identity.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol

data class RecentChannelScope(
    val accessId: Long,
    val protocol: MediaProtocol,
    val sourceIdentity: String = ""
) {
    internal fun key(): String? {
        // Null for a non-positive accessId, or for a nonempty identity that is not 64 lowercase
        // hex digits.
        if (accessId <= 0L || sourceIdentity.isNotEmpty() && !sourceIdentity.matches(Regex("[a-f0-9]{64}"))) return null
        return "$accessId:${protocol.name}:$sourceIdentity"
    }
}
