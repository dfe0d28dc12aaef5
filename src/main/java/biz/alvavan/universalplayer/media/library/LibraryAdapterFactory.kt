/*
 * Builds the library adapter for a provider protocol and checks that the config and live adapter
 * match it. Xtream adapters get the HTTP client and the artwork client. Stalker adapters reuse the
 * existing Stalker live adapter instead. Any type mismatch throws LiveFailure with
 * INVALID_RESPONSE.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveAdapter
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.ProviderConfig
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.StalkerLiveAdapter
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig

internal class LibraryAdapterFactory(
    private val http: ProviderHttp = UrlConnectionProviderHttp(),
    private val artworkHttp: LibraryArtworkHttp = UrlConnectionLibraryArtworkHttp(),
) {
    /**
     * The when is an expression, so it must cover every protocol, and adding a protocol requires a
     * branch here.
     */
    fun create(
        protocol: MediaProtocol,
        config: ProviderConfig,
        liveAdapter: LiveAdapter,
    ): LibraryAdapter = when (protocol) {
        // An XtreamConfig is required, and any other config fails before construction.
        MediaProtocol.XTREAM -> XtreamLibraryAdapter(
            config as? XtreamConfig ?: throw LiveFailure(LiveError.INVALID_RESPONSE),
            http,
            artworkHttp,
        )
        MediaProtocol.STALKER -> {
            // The Stalker config is only type-checked and is not passed on, because the adapter
            // works through the live adapter.
            if (config !is StalkerConfig) throw LiveFailure(LiveError.INVALID_RESPONSE)
            StalkerLibraryAdapter(
                liveAdapter as? StalkerLiveAdapter ?: throw LiveFailure(LiveError.INVALID_RESPONSE),
                artworkHttp,
            )
        }
    }
}
