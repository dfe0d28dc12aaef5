/*
 * Saves which live channel was focused and how the list was scrolled, then maps that snapshot onto
 * a later channel list. resolve succeeds only while the state still shows the same access, service
 * and category in plain live list mode with no menu, info panel or player open.
 */
package biz.alvavan.universalplayer.media.design

internal data class LiveListReturnPosition(
    val accessId: Long,
    val serviceKey: String,
    val categoryId: String,
    val channelId: String,
    val channelIndex: Int,
    val firstVisibleId: String,
    val firstVisibleIndex: Int,
    val firstVisibleTop: Int
) {
    data class Resolved(
        val channelId: String,
        val channelIndex: Int,
        val firstVisibleIndex: Int,
        val top: Int
    )

    /**
     * Maps the saved position onto the current channel list, preferring ids and falling back
     * to the saved indices. Returns null when the state is no longer the same live list.
     */
    fun resolve(state: MediaDesignState, channelIds: List<String>): Resolved? {
        /**
         * Any open overlay or player, or a different source, makes the snapshot stale. An empty
         * list is rejected here because coerceIn would throw on the empty range 0..-1.
         */
        if (
            state.accessId != accessId ||
            state.serviceKey != serviceKey ||
            state.categoryId != categoryId ||
            state.section != MediaSection.LIVE ||
            state.liveMode != LiveMode.LIST ||
            state.menuOpen ||
            state.infoOpen ||
            state.playerChannelId != null ||
            channelIds.isEmpty()
        ) return null
        /**
         * If a channel has been removed, the saved index is clamped instead. For example, index 7
         * with only 5 ids left resolves to 4.
         */
        val resolvedIndex = channelIds.indexOf(channelId).let { found ->
            if (found >= 0) found else channelIndex.coerceIn(channelIds.indices)
        }
        val resolvedFirst = channelIds.indexOf(firstVisibleId).let { found ->
            if (found >= 0) found else firstVisibleIndex.coerceIn(channelIds.indices)
        }
        return Resolved(channelIds[resolvedIndex], resolvedIndex, resolvedFirst, firstVisibleTop)
    }
}
