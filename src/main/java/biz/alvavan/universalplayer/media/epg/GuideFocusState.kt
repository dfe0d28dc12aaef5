/*
 * Guide cursor: focused channel, time anchor, optional event and a remembered list position, -1
 * when none.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

internal data class GuideFocusState(
    val channelId: String,
    val timeAnchor: Instant,
    val eventId: String? = null,
    val channelIndex: Int = -1,
)
