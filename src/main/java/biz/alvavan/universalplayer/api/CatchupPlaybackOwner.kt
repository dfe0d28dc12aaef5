/*
 * Holds the account epoch, principal, access id and replay flavour captured when catch-up playback
 * was authorised. checkCurrent compares them with the current SessionController state and throws
 * SessionOperationCancelled on any mismatch.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled

/**
 * Revalide le contexte (compte, principal, accès choisi et configuration média) depuis lequel la
 * lecture catch-up a été autorisée.
 */
class CatchupPlaybackOwner internal constructor(
    private val controller: SessionController,
    private val principal: String,
    private val accessId: Long,
    private val accountEpoch: Long,
    private val stalkerReplay: Boolean = false
) {
    /**
     * The string form exposes none of the captured identifiers.
     */
    override fun toString(): String = "CatchupPlaybackOwner([redacted])"

    fun checkCurrent() {
        val state = controller.state
        val media = state.media
        // Stalker replay expects service key diablo with STALKER, and otherwise mtb_ultimate with
        // XTREAM. The media must be available, with live, EPG and catch-up all enabled.
        if (controller.accountEpoch() != accountEpoch ||
            controller.playerStatePrincipal() != principal ||
            state.selectedAccess?.accessId != accessId ||
            media == null || media.accessId != accessId ||
            media.serviceKey != (if (stalkerReplay) "diablo" else "mtb_ultimate") ||
            media.protocol != (if (stalkerReplay) MediaProtocol.STALKER else MediaProtocol.XTREAM) ||
            !media.mediaAvailable || !media.capabilities.live ||
            !media.capabilities.epg || !media.capabilities.catchup
        ) throw SessionOperationCancelled()
    }
}
