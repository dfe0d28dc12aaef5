/*
 * Records a guide scroll position. matches checks whether it still fits the current live guide
 * state and channel list, and selectedTop works out the top offset of the focused row.
 */
package biz.alvavan.universalplayer.media.design

import biz.alvavan.universalplayer.media.epg.GuideFocusState

internal data class GuideVerticalPosition(
    val accessId: Long,
    val service: String,
    val category: String?,
    val channels: List<String>,
    val focus: GuideFocusState,
    val firstChannel: String,
    val top: Int,
    val selectedPixelTop: Int? = null,
    val capturedRowExtent: Int? = null
) {
    /**
     * The saved channels must form a prefix of ids, and the focused channel must not have changed.
     */
    fun matches(
        state: MediaDesignState,
        ids: List<String>,
        current: GuideFocusState
    ): Boolean = state.accessId == accessId && state.serviceKey == service &&
        state.categoryId == category && state.section == MediaSection.LIVE &&
        state.liveMode == LiveMode.GUIDE && ids.size >= channels.size &&
        ids.take(channels.size) == channels && firstChannel in ids &&
        focus.channelId in ids && focus.channelId == current.channelId

    fun selectedTop(rowExtent: Int): Int {
        val captured = selectedPixelTop
        val extent = capturedRowExtent
        // For example, top 100, captured 160, extent 60 and rowExtent 90 give 100 + 60 * 90 / 60 =
        // 190; the Long math keeps the product from overflowing.
        if (captured != null && extent != null && extent > 0) {
            // Scale the captured pixel offset to the current row extent.
            return top + ((captured - top).toLong() * rowExtent / extent).toInt()
        }
        // Without a captured pixel offset, focus index 5 and first index 2 at rowExtent 80 give
        // top + 240.
        val oldIndex = channels.indexOf(focus.channelId)
        val oldFirst = channels.indexOf(firstChannel)
        return top + (oldIndex - oldFirst) * rowExtent
    }
}
