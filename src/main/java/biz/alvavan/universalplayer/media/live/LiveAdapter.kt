/*
 * Sets out one provider's live TV access: listing categories, listing a category's channels, and
 * turning a channel into a playback source. Each call can be cancelled and fails with LiveFailure.
 * EPG snapshot, replay and EPG history are optional. By default their support flags are false, and
 * their loaders return empty results or throw UNSUPPORTED, so callers should check the flag first.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgHistoryPage
import biz.alvavan.universalplayer.media.epg.EpgWindow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

interface LiveAdapter {
    @Throws(LiveFailure::class)
    fun loadCategories(cancellation: LiveCancellation): List<LiveCategory>
    @Throws(LiveFailure::class)
    fun loadChannels(category: LiveCategory, cancellation: LiveCancellation): List<LiveChannel>
    @Throws(LiveFailure::class)
    fun preparePlayback(channel: LiveChannel, cancellation: LiveCancellation): PlaybackSource
    fun close()
    val supportsEpgSnapshot: Boolean get() = false
    @Throws(LiveFailure::class)
    fun loadEpgSnapshot(window: EpgWindow, cancellation: LiveCancellation): Map<String, List<EpgEvent>> = emptyMap()
    val supportsReplay: Boolean get() = false
    @Throws(LiveFailure::class)
    fun prepareReplay(channel: LiveChannel, event: EpgEvent, cancellation: LiveCancellation): PlaybackSource {
        throw LiveFailure(LiveError.UNSUPPORTED)
    }
    /**
     * By default onProgress is ignored, and the full list comes from the two-argument overload.
     */
    @Throws(LiveFailure::class)
    fun loadChannels(
        category: LiveCategory,
        cancellation: LiveCancellation,
        onProgress: (List<LiveChannel>) -> Unit,
    ): List<LiveChannel> = loadChannels(category, cancellation)
    @Throws(LiveFailure::class)
    fun loadChannelEpg(
        channel: LiveChannel,
        window: EpgWindow,
        cancellation: LiveCancellation,
    ): List<EpgEvent> = emptyList()
    val epgTimeProvenance: String? get() = null
    val supportsEpgHistory: Boolean get() = false
    /**
     * By default the anchor instant maps to its calendar date in UTC, not the device's zone.
     */
    fun epgHistoryDate(anchor: Instant): LocalDate = anchor.atOffset(ZoneOffset.UTC).toLocalDate()
    @Throws(LiveFailure::class)
    fun loadEpgHistoryPage(
        channel: LiveChannel,
        date: LocalDate,
        cursor: EpgHistoryCursor,
        cancellation: LiveCancellation,
    ): EpgHistoryPage = throw LiveFailure(LiveError.UNSUPPORTED)
}
