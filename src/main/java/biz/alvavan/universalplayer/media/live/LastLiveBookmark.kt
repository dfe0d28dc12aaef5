/*
 * Pairs a channel id with a category id, valid only when both pass ContextPolicy.safeId.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.ui.ContextPolicy

data class LastLiveBookmark(val channelId: String, val categoryId: String) {
    internal fun valid() =
        ContextPolicy.safeId(channelId) != null && ContextPolicy.safeId(categoryId) != null
}
