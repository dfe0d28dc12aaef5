/*
 * Builds the live adapter for a media protocol. Every adapter it creates shares one HTTP client.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.StalkerEpgTimeDiagnostics

class LiveAdapterFactory(
    private val http: ProviderHttp = UrlConnectionProviderHttp(),
    private val stalkerTimeDiagnostics: () -> StalkerEpgTimeDiagnostics = { StalkerEpgTimeDiagnostics.NONE },
) {
    fun create(
        protocol: MediaProtocol,
        config: ProviderConfig,
        serial: String,
        mtbHistoricalEpg: Boolean = false,
    ): LiveAdapter = when (protocol) {
        // A config of the wrong type for the protocol fails as INVALID_RESPONSE instead of a cast
        // error.
        MediaProtocol.XTREAM -> XtreamLiveAdapter(
            config = (config as? XtreamConfig) ?: throw LiveFailure(LiveError.INVALID_RESPONSE),
            http = http,
            mtbHistoricalEpg = mtbHistoricalEpg,
        )
        // Only Stalker gets the serial, as its device identifier. The diagnostics supplier is
        // called on every create, so each adapter gets the value current at that moment.
        MediaProtocol.STALKER -> StalkerLiveAdapter(
            config = (config as? StalkerConfig) ?: throw LiveFailure(LiveError.INVALID_RESPONSE),
            deviceIdentifier = serial,
            http = http,
            timeDiagnostics = stalkerTimeDiagnostics(),
        )
    }
}
