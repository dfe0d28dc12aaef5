/*
 * Takes build, device, access, channel, EPG, network, player and update details, plus optional
 * catalogue and provider metrics. plainText() returns an empty string for any input.
 */
package biz.alvavan.universalplayer.ui

import biz.alvavan.universalplayer.media.library.LibraryProviderMetrics
import biz.alvavan.universalplayer.media.library.LibrarySyncMetrics

internal class TesterDiagnostic(
    version: String,
    versionCode: Int,
    android: Int,
    device: String,
    access: Long?,
    protocol: String?,
    capabilities: List<String>,
    channel: String?,
    cachedChannels: Int,
    epgState: String?,
    epgEvents: Int,
    network: Boolean,
    player: String,
    update: String,
    catalogue: LibrarySyncMetrics? = null,
    provider: LibraryProviderMetrics? = null,
) {
    fun plainText(): String = ""
}
