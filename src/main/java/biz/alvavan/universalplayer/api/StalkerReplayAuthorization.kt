/*
 * Authorises the replay of an archived Stalker programme for one access just before it is
 * resolved: the access's media configuration is read again from the member backend under the
 * current session, and replay goes on only while the access is still the selected, available
 * "diablo" Stalker access with live, guide and catch-up. The returned owner checks that same
 * context again while the replay plays.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled

internal class StalkerReplayAuthorization(
    private val controller: SessionController,
    private val api: MemberApi,
) {
    fun authorize(accessId: Long, cancellation: LiveCancellation): CatchupPlaybackOwner {
        cancellation.throwIfCancelled()
        val principal = controller.playerStatePrincipal() ?: throw SessionOperationCancelled()
        val owner = CatchupPlaybackOwner(controller, principal, accessId, controller.accountEpoch(), stalkerReplay = true)
        owner.checkCurrent()
        val media = controller.playerStateRequest(principal, accessId) { session ->
            cancellation.throwIfCancelled()
            api.mediaConfig(session, accessId)
        }
        cancellation.throwIfCancelled()
        // The backend's answer, not the one kept since the access was selected, decides.
        if (media.accessId != accessId || media.serviceKey != "diablo" || media.protocol != MediaProtocol.STALKER ||
            !media.mediaAvailable || !media.capabilities.live || !media.capabilities.epg || !media.capabilities.catchup
        ) throw LiveFailure(LiveError.ARCHIVE_UNAVAILABLE)
        owner.checkCurrent()
        return owner
    }
}
