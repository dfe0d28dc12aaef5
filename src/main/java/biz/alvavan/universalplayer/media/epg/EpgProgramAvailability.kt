/*
 * Classifies a program as future, airing, or past with or without catch-up by comparing its times
 * with now and the channel's capability.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

/** Guide-program selection state. */
enum class EpgProgramAvailability {
    FUTURE,
    CURRENT,
    PAST_WITH_CATCHUP,
    PAST_NO_CATCHUP;

    companion object {
        fun classify(
            event: EpgEvent,
            now: Instant,
            capability: EpgCatchupCapability? = null,
        ): EpgProgramAvailability = when {
            // Events with zero or negative length are checked first, so they are always past with
            // no catch-up.
            event.endInstant <= event.startInstant -> PAST_NO_CATCHUP

            event.startInstant > now -> FUTURE
            event.endInstant > now -> CURRENT
            programWithinCatchupWindow(event, now, capability) -> PAST_WITH_CATCHUP
            else -> PAST_NO_CATCHUP
        }
    }
}
