/*
 * Defines the limits and time windows that bound cached EPG data. normalize uses bounds to drop
 * events outside the window and eventKey to remove duplicates, then sorts by start. failed and
 * success build the EpgSyncState after a fetch, and snapshotSuccess decides which events count as
 * covered.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol
import java.security.MessageDigest
import java.time.Instant

object EpgRetention {
    const val MAX_CATALOGUE_CHANNELS = 20_000
    const val MAX_EVENTS_PER_CHANNEL = 2_000
    const val MAX_SNAPSHOT_EVENTS = 50_000
    const val PAST_SECONDS = 5 * 24 * 60 * 60L
    const val MTB_PAST_SECONDS = 7 * 24 * 60 * 60L
    const val FUTURE_SECONDS = 7 * 24 * 60 * 60L
    const val STALKER_HISTORY_SECONDS = 30 * 24 * 60 * 60L
    const val CURRENT_TTL_MILLIS = 15 * 60_000L
    const val PAST_TTL_MILLIS = 24 * 60 * 60_000L
    const val FUTURE_TTL_MILLIS = 6 * 60 * 60_000L
    const val STALKER_EMPTY_TTL_MILLIS = 2 * 60_000L

    fun bounds(now: Instant, pastSeconds: Long = PAST_SECONDS): EpgWindow {
        return EpgWindow(
            start = now.minusSeconds(pastSeconds),
            end = now.plusSeconds(FUTURE_SECONDS),
        )
    }

    fun fullRequestWindow(now: Instant): EpgWindow {
        // Floors now to UTC midnight; floorDiv keeps instants before 1970 rounding down. Example:
        // epoch second 100000 gives 86400, so the window runs from 7 days before 86400 to 8 days
        // after it, always whole days.
        val todayUtc = Instant.ofEpochSecond(Math.floorDiv(now.epochSecond, 24 * 60 * 60L) * (24 * 60 * 60L))
        return EpgWindow(
            todayUtc.minusSeconds(7 * 24 * 60 * 60L),
            todayUtc.plusSeconds(8 * 24 * 60 * 60L),
        )
    }

    fun eventKey(event: EpgEvent): String {
        val material = buildString {
            // The length prefix, -1 for a missing id, keeps a null id apart from an empty one and
            // stops colons inside ids from colliding with later fields; the title is hashed only
            // when there is no id.
            append(event.eventId?.length ?: -1)
            append(':')
            append(event.eventId.orEmpty())
            append(':')
            append(event.startInstant)
            append(':')
            append(event.endInstant)
            if (event.eventId == null) {
                append(':')
                append(event.title)
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            digest.forEach { byte ->
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }

    fun normalize(
        channelId: String,
        events: List<EpgEvent>,
        now: Instant,
        pastSeconds: Long = PAST_SECONDS,
    ): List<EpgEvent> {
        // Throws IllegalArgumentException on a bad channel id or too many events; per-event limits
        // run lazily during toList, only for events that pass the filter.
        require(channelId.length in 1..256 && events.size <= MAX_EVENTS_PER_CHANNEL)
        val window = bounds(now, pastSeconds)
        return events
            .asSequence()
            .filter {
                // Keeps this channel's events with positive length that overlap the window;
                // distinctBy then keeps the first event per key.
                it.channelId == channelId && it.endInstant > it.startInstant &&
                    it.endInstant > window.start && it.startInstant < window.end
            }
            .onEach { event ->
                require(event.title.length <= 1_024 && event.description.length <= 8_192)
                require((event.eventId?.length ?: 0) <= 256)
            }
            .distinctBy(::eventKey)
            .sortedBy { it.startInstant }
            .toList()
    }

    fun failed(previous: EpgSyncState?, now: Instant): EpgSyncState {
        // The count stops at 16 and the shift at 5, so failures 1 to 5 wait 30, 60, 120, 240 and
        // 480 s, and from 6 on, 960 s is capped to 900 s. Other fields of previous are kept.
        val failures = ((previous?.failureCount ?: 0) + 1).coerceAtMost(16)
        // Exponential backoff from 30 s, capped at 15 minutes
        val backoff = (30_000L * (1L shl (failures - 1).coerceAtMost(5)))
            .coerceAtMost(900_000L)
        return (previous ?: EpgSyncState()).copy(
            failureCount = failures,
            retryAfterMillis = now.toEpochMilli() + backoff,
        )
    }

    fun success(events: List<EpgEvent>, now: Instant): EpgSyncState {
        // Builds a new state, not a copy, so the failure fields take their constructor defaults;
        // coverage is null when events is empty.
        return EpgSyncState(
            fetchedAtMillis = now.toEpochMilli(),
            coverageStart = events.minOfOrNull { it.startInstant },
            coverageEnd = events.maxOfOrNull { it.endInstant },
        )
    }

    fun snapshotSuccess(
        protocol: MediaProtocol,
        normalized: Collection<List<EpgEvent>>,
        now: Instant,
    ): EpgSyncState = if (protocol == MediaProtocol.STALKER) {
        success(normalized.flatten(), now)
    } else {
        success(emptyList(), now)
    }
}
