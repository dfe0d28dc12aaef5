/*
 * Holds fetch progress, completion, failure count and retry time for one provider date, and fresh
 * decides whether a stored complete result can be reused without refetching.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

data class EpgHistoryDate(
    val date: LocalDate,
    val cursor: EpgHistoryCursor = EpgHistoryCursor(),
    val complete: Boolean = false,
    val fetchedAtMillis: Long = 0,
    val failureCount: Int = 0,
    val retryAfterMillis: Long = 0,
) {
    /** Days before yesterday stay fresh for a day; yesterday and today only for fifteen minutes. */
    fun fresh(now: Instant, providerToday: LocalDate = now.atOffset(ZoneOffset.UTC).toLocalDate()): Boolean {
        if (!complete || failureCount != 0) return false
        val ttl = if (date.isBefore(providerToday.minusDays(1))) EpgRetention.PAST_TTL_MILLIS else EpgRetention.CURRENT_TTL_MILLIS
        val age = now.toEpochMilli() - fetchedAtMillis
        // A negative age, where the fetch time is after now, counts as stale.
        return age in 0 until ttl
    }
}
