/*
 * Holds one channel's EPG fetch bookkeeping, and due decides whether a window should be fetched
 * now. Checks run in a fixed order: active backoff, an evicted local cache, no completed fetch, a
 * requested window that misses the target, and then a refresh interval based on where the window
 * lies relative to now.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol
import java.time.Instant

data class EpgSyncState(
    val fetchedAtMillis: Long? = null,
    val coverageStart: Instant? = null,
    val coverageEnd: Instant? = null,
    val failureCount: Int = 0,
    val retryAfterMillis: Long = 0L,
    val requestedStart: Instant? = null,
    val requestedEnd: Instant? = null,
    val evictedFromCache: Boolean = false,
) {
    fun due(
        window: EpgWindow,
        now: Instant,
        protocol: MediaProtocol? = null,
        requireRequestedWindow: Boolean = false,
        requireLocalCache: Boolean = false,
    ): Boolean {
        // Backoff comes first, so it suppresses a fetch even when the cache was evicted or nothing
        // was ever fetched.
        if (retryAfterMillis > now.toEpochMilli()) return false
        if (requireLocalCache && evictedFromCache) return true
        val completedAt = fetchedAtMillis ?: return true
        if (
            requireRequestedWindow &&
            (requestedStart == null || requestedEnd == null || requestedStart > window.start || requestedEnd < window.end)
        ) {
            return true
        }
        // Stalker with unknown coverage is rechecked every 2 minutes. Otherwise a window that
        // ended over 6 hours ago refreshes daily, one starting over 6 hours ahead refreshes every
        // 6 hours, and anything near now refreshes every 15 minutes.
        val interval = if (protocol == MediaProtocol.STALKER && (coverageStart == null || coverageEnd == null)) {
            EpgRetention.STALKER_EMPTY_TTL_MILLIS
        } else {
            when {
                window.end <= now.minusSeconds(6 * 3600L) -> EpgRetention.PAST_TTL_MILLIS
                window.start >= now.plusSeconds(6 * 3600L) -> EpgRetention.FUTURE_TTL_MILLIS
                else -> EpgRetention.CURRENT_TTL_MILLIS
            }
        }
        // Due when the elapsed time falls outside [0, interval). For example, a fetch 10 minutes
        // ago with a 15-minute interval is not due, and a fetch time in the future gives a
        // negative elapsed time, which is due.
        return now.toEpochMilli() - completedAt !in 0..<interval
    }
}
