/*
 * Bundles EPG events with their count, earliest and latest times, sync state and a limited flag.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

data class StoredEpg(
    val events: List<EpgEvent>,
    val eventsCount: Int,
    val earliest: Instant?,
    val latest: Instant?,
    val sync: EpgSyncState?,
    val limited: Boolean = false
)
