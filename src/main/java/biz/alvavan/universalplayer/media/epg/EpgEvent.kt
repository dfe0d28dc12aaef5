/*
 * One channel programme with title, description and start/end instants; eventId and markArchive
 * may be null.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

data class EpgEvent(
    val eventId: String?,
    val channelId: String,
    val title: String,
    val description: String,
    val startInstant: Instant,
    val endInstant: Instant,
    val markArchive: Boolean? = null,
)
