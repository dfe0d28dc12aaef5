/*
 * Snapshot of live categories and channels with optional refresh times: one timestamp for
 * categories and a string-keyed map for channels.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.media.live.LiveCategory
import biz.alvavan.universalplayer.media.live.LiveChannel

data class StoredCatalogue(
    val categories:List<LiveCategory> = emptyList(),
    val channels:List<LiveChannel> = emptyList(),
    val categoriesUpdatedAtMillis:Long? = null,
    val channelUpdatedAtMillis:Map<String,Long> = emptyMap()
)
