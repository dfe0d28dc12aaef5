/*
 * Defines what a media screen reads from and sends to its controller: read-only state (catalogue,
 * MediaDesignState, playback, guide and EPG data) and commands that mostly return a Boolean. Most
 * members have neutral defaults, such as null, false, IDLE or no-op, so an implementation must
 * supply only the catalogue, state, channel lists, the session hooks open and reconcile, and the
 * core navigation commands. Several defaults forward to other members, so overriding the target
 * changes them all. For example, focusGuideCategory goes to focusCategory and then chooseCategory,
 * and activateGuideChannel goes to playChannel. The observe and removeObserver defaults do
 * nothing, so change callbacks only run if an implementation overrides them.
 */
package biz.alvavan.universalplayer.media.design

import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgHistoryStatus
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.GuideFocusState
import biz.alvavan.universalplayer.media.epg.GuideHorizontalLevel
import biz.alvavan.universalplayer.media.epg.GuideNavigation
import biz.alvavan.universalplayer.media.epg.GuideViewportState
import biz.alvavan.universalplayer.media.live.ChannelEpgState
import biz.alvavan.universalplayer.media.live.EpgCoordinator
import biz.alvavan.universalplayer.media.live.EpgPlaybackNotice
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import biz.alvavan.universalplayer.session.SessionController
import java.time.Instant

internal interface MediaScreenController {
    val catalogue: DesignCatalogue
    /**
     * state is null until a state exists, and focusedCategoryId's default then also yields null.
     */
    val state: MediaDesignState?
    val playback: PlaybackSource?
        get() = null
    val loading: Boolean
        get() = false
    val refreshing: Boolean
        get() = false
    val playbackError: String?
        get() = null
    val catalogueError: String?
        get() = null
    val autoProtectionNotice: String?
        get() = null
    /**
     * Falls back to LIVE when there is no playback, or when its context gives no tvMode.
     */
    val tvPlaybackMode: TvPlaybackMode
        get() = playback?.context?.tvMode ?: TvPlaybackMode.LIVE
    val playbackStatus: MediaPlaybackStatus
        get() = MediaPlaybackStatus.IDLE
    val playingChannelId: String?
        get() = null
    val previewChannelId: String?
        get() = null
    val guideHorizontalLevel: GuideHorizontalLevel
        get() = GuideHorizontalLevel.EPG
    val guideNavigationMode: GuideNavigationMode
        get() = GuideNavigationMode.NORMAL
    val guideCategoriesOpen: Boolean
        get() = false
    fun observe(observer: () -> Unit) = Unit
    fun removeObserver(observer: () -> Unit) = Unit
    fun menuItems(): List<MediaSection>
    fun channels(): List<DesignChannel>
    fun selectedChannel(): DesignChannel?
    fun epg(channelId: String): ChannelEpgState = ChannelEpgState()
    /**
     * epgNow and epgWindow read the clock on every access by default, so two reads in a row can
     * differ.
     */
    val epgNow: Instant
        get() = Instant.now()
    val epgWindow: EpgWindow
        get() = EpgCoordinator.windowAt(Instant.now())
    val epgHistoryStatus: EpgHistoryStatus
        get() = EpgHistoryStatus.IDLE
    val catalogueRevision: Long
        get() = 0L
    val guideFocus: GuideFocusState?
        get() = null
    val guideViewport: GuideViewportState?
        get() = null
    val selectedEpgEvent: EpgEvent?
        get() = null
    val epgPlaybackNotice: EpgPlaybackNotice?
        get() = null
    val epgCanExtendPast: Boolean
        get() = false
    val epgCanExtendFuture: Boolean
        get() = false
    fun suspendEpg() = Unit
    fun refreshEpg() = Unit
    /**
     * The default completes synchronously: it passes the neighbouring event found in
     * epg(channelId).events to complete before returning true. An override may call complete later
     * instead.
     */
    fun requestAdjacentEpgEvent(
        channelId: String,
        anchor: Instant,
        eventId: String?,
        direction: Int,
        complete: (EpgEvent?) -> Unit
    ): Boolean {
        complete(
            GuideNavigation
                .adjacentEvent(epg(channelId).events, anchor, direction, eventId)
        )
        return true
    }

    /**
     * The window check is half-open. With a 10:00–13:00 window, an event starting at 10:00 counts
     * as inside and one starting at 13:00 does not.
     */
    fun revealAdjacentEpgEvent(event: EpgEvent): Boolean =
        event.startInstant >= epgWindow.start && event.startInstant < epgWindow.end

    fun cancelAdjacentEpgRequest() = Unit
    fun onGuideFocus(channelId: String, timeAnchor: Instant, eventId: String?) = Unit
    fun onGuideViewport(channelIds: List<String>) = Unit
    fun onGuideViewportState(viewport: GuideViewportState) = Unit
    fun onGuideTimeViewport(window: EpgWindow) = Unit
    fun onGuideCells(
        channelId: String,
        canvas: EpgWindow,
        intervals: List<Pair<Instant, Instant>>,
        emptyCells: Int
    ) = Unit
    fun onGuideHorizontalLevel(level: GuideHorizontalLevel) = Unit
    /**
     * Guide actions return false by default, so a caller gets false from any of them that an
     * implementation leaves unimplemented.
     */
    fun openGuideCategories(): Boolean = false
    fun closeGuideCategories(): Boolean = false
    /**
     * Unless overridden, this runs focusCategory, which in turn defaults to chooseCategory.
     */
    fun focusGuideCategory(categoryId: String): Boolean = focusCategory(categoryId)
    fun enterHistoricalGuide(): Boolean = false
    fun exitHistoricalGuide(): Boolean = false
    /**
     * By default, activating a channel in the guide plays it, just like playChannel.
     */
    fun activateGuideChannel(channelId: String): Boolean = playChannel(channelId)
    fun selectEpgEvent(event: EpgEvent): Boolean = false
    fun closeEpgInfo(): Boolean = false
    fun goLive(): Boolean = false
    fun extendEpgWindow(direction: Int): Boolean = false
    fun playEpgProgram(event: EpgEvent, mode: TvPlaybackMode): Boolean = false
    val catchupPlaybackAvailable: Boolean
        get() = false
    fun cancelCategoryBrowse() = Unit
    val designPreview: Boolean
        get() = false
    fun open(member: SessionController.UiState): Boolean
    fun reconcile(member: SessionController.UiState): Boolean
    fun back(): Boolean
    fun chooseSection(section: MediaSection): Boolean
    fun setQuery(query: String): Boolean
    fun chooseCategory(categoryId: String): Boolean
    /**
     * By default, focusing a category is the same as choosing it; override this to preview without
     * committing.
     */
    fun focusCategory(categoryId: String): Boolean = chooseCategory(categoryId)
    val focusedCategoryId: String?
        get() = state?.categoryId
    fun setLiveMode(mode: LiveMode): Boolean
    fun showMenu(): Boolean
    fun toggleInfo(): Boolean
    fun selectChannel(channelId: String): Boolean
    fun toggleFavorite(channelId: String): Boolean
    fun playChannel(channelId: String): Boolean
    /**
     * Stays 0 by default, and retry does nothing unless overridden.
     */
    val playbackRecoveryAttempt: Int
        get() = 0
    fun retry() = Unit
    fun close()
    /**
     * The default drops source and forwards only the status, so an implementation that overrides
     * only reportPlayerState still receives these reports.
     */
    fun reportPlaybackState(source: PlaybackSource, status: MediaPlaybackStatus) {
        reportPlayerState(status)
    }

    fun reportPlaybackFirstFrame(source: PlaybackSource) = Unit
    fun reportPlaybackRunning(source: PlaybackSource, running: Boolean) = Unit
    val parentalAvailable: Boolean
        get() = false
    val parentalNotice: String?
        get() = null
    /**
     * By default nothing is locked, and the lock toggle requests are ignored.
     */
    fun isCategoryLocked(categoryId: String): Boolean = false
    fun isChannelLocked(channelId: String): Boolean = false
    fun requestToggleCategoryLock(categoryId: String) = Unit
    fun requestToggleChannelLock(channelId: String) = Unit
    fun reportPlayerState(status: MediaPlaybackStatus) = Unit
    fun suspendPlayback() = Unit
}
