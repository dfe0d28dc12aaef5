/*
 * Describes a member's media access: protocol, availability, capabilities and protocol summaries,
 * plus a provider config visible only within its module.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.media.live.ProviderConfig

data class MediaConfigSummary(
    val accessId: Long,
    val serviceKey: String,
    val protocol: MediaProtocol,
    val mediaAvailable: Boolean,
    val capabilities: Capabilities,
    val stalker: StalkerSummary?,
    val xtream: XtreamSummary?,
    internal val privateConfig: ProviderConfig? = null,
)
