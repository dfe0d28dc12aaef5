/*
 * One fetched page of events with its updated cursor and completion flag.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgHistoryPage(
    val events: List<EpgEvent>,
    val cursor: EpgHistoryCursor,
    val complete: Boolean,
)
