/*
 * Decides which catch-up actions a guide program offers. programStartWithinCatchupWindow checks
 * that the capability matches the channel, is enabled and unexpired, allows 1 to 365 days, and
 * covers the program start. archiveRequestWithinCatchupWindow adds a 12-hour length limit and a
 * minute-floored margin. Start-over and replay each add their own timing margin, and
 * availableEpgProgramActions combines these checks with classify and the playback flag.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Duration
import java.time.Instant

/** The provider must be able to address the archived start and have completely ended. */
internal fun programWithinCatchupWindow(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
): Boolean =
    event.endInstant <= now && programStartWithinCatchupWindow(event, now, capability)

fun canStartOverProgram(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
): Boolean {
    // Start-over applies only to programs airing now. For a program starting at 10:00:00, the
    // check below first passes at 10:02:00, since 10:01:00 floored is not earlier than 10:01:00.
    // At 10:01:59 it fails, because now minus 60 s floors to 10:00.
    if (event.startInstant >= now || event.endInstant <= now ||
        !archiveRequestWithinCatchupWindow(event, now, capability)
    ) {
        return false
    }

    /*
     * The minute-floored time one minute before now must lie at least
     * a minute after the program start.
     */
    return Instant.ofEpochSecond(minuteFloor(now.minusSeconds(60))) >=
        event.startInstant.plusSeconds(60)
}

/**
 * Replay needs the program to have ended at least 60 seconds before now.
 */
fun canReplayProgram(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
): Boolean =
    event.endInstant <= now.minusSeconds(60) &&
        archiveRequestWithinCatchupWindow(event, now, capability)

/**
 * floorDiv rounds toward negative infinity, so instants before the epoch are also floored
 * downward.
 */
private fun minuteFloor(instant: Instant): Long =
    Math.floorDiv(instant.epochSecond, 60L) * 60L

/**
 * The program may last at most 12 hours, and its minute-floored start
 * must lie more than a minute inside the rolling catch-up window.
 */
private fun archiveRequestWithinCatchupWindow(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
): Boolean {
    if (!programStartWithinCatchupWindow(event, now, capability)) return false
    if (Duration.between(event.startInstant, event.endInstant) > Duration.ofHours(12)) return false

    // With 7 days, the earliest requestable start is now minus 7 days plus 60 s. The
    // minute-floored program start must be strictly later than that.
    val days = capability?.catchupDays ?: return false
    val archiveStart = Instant.ofEpochSecond(minuteFloor(event.startInstant))
    val earliestRequestableStart = now
        .minusSeconds(days * 86_400L)
        .plusSeconds(60)
    return archiveStart > earliestRequestableStart
}

internal fun availableEpgProgramActions(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
    catchupPlaybackAvailable: Boolean,
): List<EpgProgramAction> =
    when (EpgProgramAvailability.classify(event, now, capability)) {
        // Watching live is always offered for a current program. Starting over also needs the
        // playback flag.
        EpgProgramAvailability.CURRENT -> buildList {
            add(EpgProgramAction.WATCH_LIVE)
            if (catchupPlaybackAvailable && canStartOverProgram(event, now, capability)) {
                add(EpgProgramAction.WATCH_FROM_START)
            }
        }
        // classify has already checked the window, and replay adds the length limit and the
        // one-minute margins on top.
        EpgProgramAvailability.PAST_WITH_CATCHUP ->
            if (catchupPlaybackAvailable && canReplayProgram(event, now, capability)) {
                listOf(EpgProgramAction.WATCH_REPLAY)
            } else {
                emptyList()
            }
        EpgProgramAvailability.FUTURE,
        EpgProgramAvailability.PAST_NO_CATCHUP,
        -> emptyList()
    }

/** The provider must be able to address the archived start. */
private fun programStartWithinCatchupWindow(
    event: EpgEvent,
    now: Instant,
    capability: EpgCatchupCapability?,
): Boolean {
    // A missing capability or a blank channel id rejects the program.
    if (capability == null || event.channelId.isBlank()) return false
    if (capability.channelId != event.channelId || capability.hasCatchup != true) return false

    // The catch-up days must lie in 1..365. Null or any other value rejects the program.
    val days = capability.catchupDays?.takeIf { it in 1..<366 } ?: return false
    // The expiry must be present, positive and later than now.
    capability.expiresAtEpochSeconds
        ?.takeIf { it > 0 && it > now.epochSecond }
        ?: return false
    // The start may lie at most the given number of days before now, with the boundary included.
    return event.endInstant > event.startInstant &&
        event.startInstant <= now &&
        Duration.between(event.startInstant, now) <= Duration.ofDays(days.toLong())
}
