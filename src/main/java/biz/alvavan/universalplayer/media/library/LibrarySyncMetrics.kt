/*
 * Immutable counters and timings for a library sync, each defaulting to zero so a fresh instance
 * is an empty tally; being a data class of vals, updates produce new copies.
 */
package biz.alvavan.universalplayer.media.library

data class LibrarySyncMetrics(
    val categoryRequests: Int = 0,
    val pageRequests: Int = 0,
    val categoryMillis: Long = 0L,
    val pageMillis: Long = 0L,
    val rows: Long = 0L,
    val resumedCategories: Int = 0,
    val failedCategories: Int = 0,
    val cacheHits: Int = 0,
    val cacheMisses: Int = 0,
    val prefetches: Int = 0,
    val requestedPage: Int = 0,
    val parseMillis: Long = 0L,
    val writeMillis: Long = 0L,
    val cacheRenderMillis: Long = 0L
)
