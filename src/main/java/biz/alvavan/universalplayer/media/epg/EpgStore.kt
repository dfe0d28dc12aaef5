/*
 * Declares the storage contract for EPG schedules and the live category and channel catalogue,
 * with every call keyed by an EpgScope. Callers read per-channel sync state, write fetched events,
 * failures and history pages, read stored events for a window, and run cleanup. Writes can take an
 * expectedSource stamp, such as one returned by sourceStamp, and report a Boolean result. Optional
 * features default to no-ops or empty results, and the cached catalogue views are built only from
 * catalogue.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.media.live.LiveCategory
import biz.alvavan.universalplayer.media.live.LiveChannel
import java.time.Instant
import java.time.LocalDate
import org.json.JSONException

internal interface EpgStore {
    fun syncStates(scope: EpgScope): Map<String, EpgSyncState>
    fun syncState(scope: EpgScope, channelId: String): EpgSyncState?
    fun sourceStamp(scope: EpgScope): EpgSourceStamp?
    fun saveChannel(
        scope: EpgScope,
        channelId: String,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp? = null,
    ): Boolean
    fun saveSnapshot(
        scope: EpgScope,
        events: Map<String, List<EpgEvent>>,
        now: Instant,
        expectedSource: EpgSourceStamp? = null,
    ): Boolean
    /**
     * The default stores nothing and returns false, so a store without history support reports
     * every page as unsaved.
     */
    fun saveHistoryPage(
        scope: EpgScope,
        channelId: String,
        state: EpgHistoryDate,
        events: List<EpgEvent>,
        now: Instant,
        expectedSource: EpgSourceStamp?,
    ): Boolean = false
    /**
     * The default returns null without throwing, and only implementations that parse stored
     * history need the declared JSONException.
     */
    @Throws(JSONException::class)
    fun historyDate(scope: EpgScope, channelId: String, date: LocalDate): EpgHistoryDate? = null
    /**
     * The default reports no incomplete history, so callers see nothing left to resume.
     */
    fun incompleteHistory(scope: EpgScope): Map<String, LocalDate> = emptyMap()
    fun recordFailure(
        scope: EpgScope,
        channelId: String?,
        now: Instant,
        expectedSource: EpgSourceStamp? = null,
    ): Boolean
    fun snapshotState(scope: EpgScope): EpgSyncState?
    fun read(scope: EpgScope, channelIds: List<String>, window: EpgWindow): Map<String, StoredEpg>
    fun cleanup(now: Instant)
    fun saveCategories(scope: EpgScope, categories: List<LiveCategory>, nowMillis: Long)
    fun saveChannels(scope: EpgScope, categoryId: String, channels: List<LiveChannel>, nowMillis: Long)
    fun catalogue(scope: EpgScope): StoredCatalogue
    /**
     * Keeps only the categories from the full catalogue by dropping every channel and all
     * per-category channel timestamps.
     */
    fun cachedCategories(scope: EpgScope): StoredCatalogue =
        catalogue(scope).copy(channels = emptyList(), channelUpdatedAtMillis = emptyMap())
    /**
     * Narrows the full catalogue to one category id: the matching category, its channels, and the
     * timestamp entry keyed by that id. An unknown id gives empty collections.
     */
    fun cachedCategory(scope: EpgScope, categoryId: String): StoredCatalogue =
        catalogue(scope).let { stored -> stored.copy(
            categories = stored.categories.filter { it.id == categoryId },
            channels = stored.channels.filter { it.categoryId == categoryId },
            channelUpdatedAtMillis = stored.channelUpdatedAtMillis.filterKeys { it == categoryId },
        ) }
    fun prepareSource(scope: EpgScope, source: String): EpgSourcePreparation
    /**
     * These hooks default to Unit, so a store that lacks them ignores the calls instead of
     * failing.
     */
    fun protectChannels(scope: EpgScope, channelIds: Set<String>) = Unit
    fun markRequestedWindow(
        scope: EpgScope,
        channelId: String?,
        window: EpgWindow,
        expectedSource: EpgSourceStamp? = null,
    ) = Unit
    fun setPastRetention(scope: EpgScope, seconds: Long) = Unit
}
