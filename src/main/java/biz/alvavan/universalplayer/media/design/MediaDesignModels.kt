/*
 * These helpers let a DesignChannel answer EPG questions. They pack its catchup fields into an
 * EpgCatchupCapability and hand off to the epg package. programAvailability classifies one event,
 * while programActions picks the user actions, with a separate path for Stalker replay.
 */
package biz.alvavan.universalplayer.media.design

import biz.alvavan.universalplayer.media.epg.EpgCatchupCapability
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgProgramAction
import biz.alvavan.universalplayer.media.epg.EpgProgramAvailability
import biz.alvavan.universalplayer.media.epg.StalkerReplayPolicy
import biz.alvavan.universalplayer.media.epg.availableEpgProgramActions

import java.time.Instant

internal fun DesignChannel.programAvailability(
    event: EpgEvent,
    now: Instant
): EpgProgramAvailability {
    return EpgProgramAvailability.classify(
        event,
        now,
        EpgCatchupCapability(
            id,
            hasCatchup,
            catchupDays,
            catchupExpiresAtEpochSeconds
        )
    )
}

internal fun DesignChannel.programActions(
    event: EpgEvent,
    now: Instant,
    catchupPlaybackAvailable: Boolean,
    stalkerReplay: Boolean = false
): List<EpgProgramAction> {
    // The Stalker path ignores catchupDays and the expiry time. It decides only from the event
    // window and StalkerReplayPolicy.
    if (stalkerReplay) {
        return when {
            // Start is inclusive and end exclusive, so an event ending exactly at now counts as no
            // longer live.
            event.startInstant <= now && now < event.endInstant ->
                listOf(EpgProgramAction.WATCH_LIVE)
            catchupPlaybackAvailable &&
                StalkerReplayPolicy
                    .eligible(event, id, hasCatchup, now) ->
                listOf(EpgProgramAction.WATCH_REPLAY)
            else -> emptyList()
        }
    }
    return availableEpgProgramActions(
        event,
        now,
        EpgCatchupCapability(
            id,
            hasCatchup,
            catchupDays,
            catchupExpiresAtEpochSeconds
        ),
        catchupPlaybackAvailable
    )
}
