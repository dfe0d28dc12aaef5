/*
 * Holds one member's access to a service, including its expiry, its availability and whether a
 * portal is present.
 */
package biz.alvavan.universalplayer.api

data class MemberAccess(
    val accessId: Long,
    val serviceKey: String,
    val serviceName: String,
    val servicePublicName: String?,
    val expiresAt: String,
    val availability: String,
    val portalPresent: Boolean,
    val connectionType: String?,
)
