/*
 * Immutable counters and summed millisecond durations for a library provider's HTTP calls,
 * sessions, request kinds, failed operations and JSON parsing, all starting at zero.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryProviderMetrics(
    val httpRequests: Long = 0,
    val httpMillis: Long = 0,
    val sessionAcquisitions: Long = 0,
    val sessionMillis: Long = 0,
    val sessionHttpRequests: Long = 0,
    val sessionWaitMillis: Long = 0,
    val categoryRequests: Long = 0,
    val catalogueRequests: Long = 0,
    val detailRequests: Long = 0,
    val linkRequests: Long = 0,
    val failedOperations: Long = 0,
    val operationMillis: Long = 0,
    val jsonParseMillis: Long = 0,
)
