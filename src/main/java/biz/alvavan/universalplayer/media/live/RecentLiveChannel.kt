/*
 * Channel and category ids of a recently watched channel; valid needs ContextPolicy.safeId to
 * accept both ids.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.ui.ContextPolicy

data class RecentLiveChannel(
    val channelId: String,
    val categoryId: String
) {
    internal fun valid(): Boolean = ContextPolicy.safeId(channelId) != null && ContextPolicy.safeId(categoryId) != null
}
