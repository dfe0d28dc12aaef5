/*
 * Paging state for one day's history fetch: next page, reported totals, seen items, page
 * fingerprints.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgHistoryCursor(
    val nextPage: Int = 0,
    val totalItems: Int? = null,
    val pageSize: Int? = null,
    val observedItems: Int = 0,
    val pageFingerprints: List<String> = emptyList(),
)
