/*
 * Immutable snapshot of one media screen's state: section, live mode, category, channel, query,
 * favorites and open panels. Only accessId, serviceKey, capabilities, categoryId and channelId
 * have no defaults.
 */
package biz.alvavan.universalplayer.media.design

import biz.alvavan.universalplayer.api.Capabilities

internal data class MediaDesignState(
    val accessId: Long,
    val serviceKey: String,
    val capabilities: Capabilities,
    val section: MediaSection = MediaSection.LIVE,
    val menuOpen: Boolean = false,
    val liveMode: LiveMode = LiveMode.LIST,
    val categoryId: String,
    val channelId: String?,
    val playerChannelId: String? = null,
    val query: String = "",
    val favorites: Set<String> = emptySet(),
    val infoOpen: Boolean = false
)
