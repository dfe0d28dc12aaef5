/*
 * Exposes live channels as a Grouping keyed by category id; channels with no category share one
 * null-key group.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.media.live.LiveChannel
import kotlin.collections.Grouping

internal class ChannelCategoryGrouping(
    private val source: Iterable<LiveChannel>,
) : Grouping<LiveChannel, String?> {
    override fun sourceIterator(): Iterator<LiveChannel> = source.iterator()

    override fun keyOf(element: LiveChannel): String? = element.categoryId
}
