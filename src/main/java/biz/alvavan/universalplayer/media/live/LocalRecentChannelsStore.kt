/*
 * Stores, per scope, up to 20 recent channels in SharedPreferences as channelId-tab-categoryId
 * lines; record prepends to what load parses and writes only on change.
 */
package biz.alvavan.universalplayer.media.live

import android.content.Context
import android.content.SharedPreferences

class LocalRecentChannelsStore(
    private val prefs: SharedPreferences
) : RecentChannelsStore {

    constructor(context: Context) : this(context.getSharedPreferences("recent_live_channels", Context.MODE_PRIVATE))

    @Synchronized
    override fun load(scope: RecentChannelScope): List<RecentLiveChannel> {
        val key = scope.key() ?: return emptyList()
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Oversized stored text is treated as empty rather than parsed.
        if (raw.length > MAX_SERIALIZED_LENGTH) return emptyList()
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split('\t')
            // Lines without exactly one tab are skipped, as are entries failing valid().
            if (parts.size != 2) return@mapNotNull null
            RecentLiveChannel(parts[0], parts[1]).takeIf { it.valid() }
        }.distinctBy { it.channelId }.take(MAX_CHANNELS).toList()
    }

    @Synchronized
    override fun record(scope: RecentChannelScope, channel: RecentLiveChannel) {
        val key = scope.key() ?: return
        if (!channel.valid()) return
        val current = load(scope)
        // Prepending then deduplicating moves a revisited channel to the front: [B, A] plus A
        // becomes [A, B].
        val next = listOf(channel).plus(current).distinctBy { it.channelId }.take(MAX_CHANNELS)
        if (next == current) return
        prefs.edit().putString(key, next.joinToString("\n") { "${it.channelId}\t${it.categoryId}" }).apply()
    }

    @Synchronized
    override fun clear() {
        // Removes every key in the given preferences, not just one scope's.
        prefs.edit().clear().apply()
    }

    companion object {
        const val MAX_CHANNELS = 20
        private const val MAX_SERIALIZED_LENGTH = 6440
    }
}
