/*
 * Renders a scrollable programme guide: a fixed column of channel-name buttons beside per-channel
 * horizontal timelines, under a shared time header, all kept at one horizontal offset. The view
 * keeps a logical focus (channel, time anchor, event id) separate from Android's native focus. Key
 * and touch handlers update the logical focus, mostly through focusPosition, which reports it to
 * the controller and then tries to move native focus onto the matching cell, re-posting the
 * attempt after layout when the row isn't ready. The time axis has three nested ranges: the
 * controller's available EPG window, a rendered canvas inside it, and the visible start within the
 * canvas. Generation counters and tickets are bumped on focus changes so that work posted for an
 * older navigation step does nothing.
 */
package biz.alvavan.universalplayer.media.design

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgGuideViewport
import biz.alvavan.universalplayer.media.epg.EpgPresentation
import biz.alvavan.universalplayer.media.epg.EpgTimelineLayout
import biz.alvavan.universalplayer.media.epg.EpgTitleViewport
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.GuideFocusState
import biz.alvavan.universalplayer.media.epg.GuideHorizontalLevel
import biz.alvavan.universalplayer.media.epg.GuideLiveEdge
import biz.alvavan.universalplayer.media.epg.GuideNavigation
import biz.alvavan.universalplayer.media.epg.GuideTemporalContext
import biz.alvavan.universalplayer.media.epg.GuideViewportState
import biz.alvavan.universalplayer.media.live.CategoryBrowseScheduler
import biz.alvavan.universalplayer.media.live.CategoryBrowseTask
import biz.alvavan.universalplayer.media.live.ChannelEpgState
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayDeque

/**
 * Every outward action goes through the constructor callbacks or controller. In compact mode,
 * native focus and native horizontal scrolling drive the logical focus. Otherwise keys drive it,
 * and native scrolling is snapped back.
 */
internal class RealEpgGuideView(
    context: Context,
    internal val controller: MediaScreenController,
    private val palette: MediaPalette,
    private val compact: Boolean,
    private val select: (channelId: String) -> Unit,
    private val play: (channelId: String) -> Unit,
    private val openProgramme: (EpgEvent) -> Unit,
    private val left: () -> Unit,
    private val bindChannel: (previous: String?, channelId: String, view: View) -> Unit,
    private val onFocusedEvent: (EpgEvent?) -> Unit = {},
    private val focusToolbar: () -> Boolean = { false },
    private val channelContext: ((String) -> Unit)? = null,
) : LinearLayout(context) {
    // The channel list is read once, and a position in channelIds equals the adapter position, so
    // index lookups double as list positions.
    private val channels = controller.channels()
    private val channelIds = channels.map { it.id }
    // This state is captured at construction, and captureVerticalPosition keys saved positions to
    // it rather than to the controller's current state.
    private val renderedState: MediaDesignState? = controller.state
    private var pendingVerticalPosition: GuideVerticalPosition? = null
    // A pending vertical restore stays valid only while verticalRestoreGeneration equals
    // verticalNavigationGeneration. The latter is bumped whenever focus moves to another channel,
    // which voids the restore.
    private var verticalRestoreGeneration = 0L
    private var verticalNavigationGeneration = 0L
    // Holds the row extent used by the last applyVerticalPosition pass. When it equals rowExtent,
    // the restore already ran at the current row size.
    private var verticalRestoreExtent = 0
    // Runs before each draw while attached. When applyVerticalPosition returns false, that frame
    // is skipped so the repositioned list is drawn instead.
    private val verticalRestoreListener = ViewTreeObserver.OnPreDrawListener { applyVerticalPosition() }
    private val nameWidth = dp(if (compact) 144 else 166)
    // Row height including the gap. It is a var because resizeRows recomputes it from the list
    // height.
    private var rowExtent = dp(EpgPresentation.guideRowHeightDp(compact) + EpgPresentation.guideRowGapDp(compact))
    private val rowGap = dp(EpgPresentation.guideRowGapDp(compact))
    // Pixel width of one 1,800-second slot; every time-to-pixel conversion scales by it.
    private val slotWidth = dp(148)
    // Without a stored controller focus, this falls back to the playing state's channel or the
    // first channel, anchored at the current EPG time.
    private var logicalFocus = controller.guideFocus ?: GuideFocusState(
        channelId = controller.state?.channelId ?: channels.firstOrNull()?.id.orEmpty(),
        timeAnchor = controller.epgNow,
    )
    private var horizontalLevel = controller.guideHorizontalLevel
    private var availableWindow = controller.epgWindow
    // The rendered canvas. Without a saved viewport it is built around a 5,400-second view
    // starting 1,800 seconds before the focus anchor: a 20:15 anchor gives a view from 19:45
    // spanning 90 minutes.
    private var window = controller.guideViewport?.canvas
        ?: EpgGuideViewport.canvas(
            availableWindow,
            logicalFocus.timeAnchor.minusSeconds(1_800),
            5_400,
        )
    // Start of the visible part, clamped so a 5,400-second view fits inside the canvas.
    private var viewportAnchor = controller.guideViewport?.visibleStart
        ?: EpgGuideViewport.clampAnchor(window, logicalFocus.timeAnchor.minusSeconds(1_800), 5_400)
    private var zone = ZoneId.systemDefault()
    // Local date of the header labels; a change of day forces a header redraw in refresh.
    private var labelDate = controller.epgNow.atZone(zone).toLocalDate()
    // Horizontal pixel offset shared by the header and every row's scroller.
    private var scrollOffset = EpgGuideViewport.scrollPixels(window, viewportAnchor, slotWidth)
    private val header: SyncScroll
    private val headerTimeline = FrameLayout(context)
    private val list: GuideChannelList
    // rowBinding, syncing and reflowing suppress the focus and scroll listeners while this view
    // itself rebinds rows or moves scroll positions.
    private var rowBinding = false
    private var syncing = false
    private var reflowing = false
    // Direction of a native scroll that reached a canvas edge: 1 right, -1 left, 0 none.
    // scheduleTimeRefresh consumes it.
    private var edgeIntent = 0
    private var timeRefreshPending = false
    private var viewportPending = false
    private var renderProbe: GuideRenderProbe? = null
    // Set while native focus still has to be moved to the logical focus, and cleared once a row
    // accepts it.
    private var nativeRestorePending = false
    // Checked by the focus listeners so that focus changes during row layout are ignored.
    internal var layingOutRows = false
    // Set when adoptControllerFocusWithoutRequest replaced the canvas; the next refresh rebuilds
    // the header and rows.
    private var restoredTimeViewport = false
    // Incremented on logical focus changes. Posted work compares a captured value against it to
    // detect that focus moved in the meantime.
    var navigationGeneration = 0L
        private set
    // Incremented to void already posted native focus restores without changing the logical focus.
    private var nativeRestoreTicket = 0L
    // Keys whose first press was acted on. Repeats are ignored and the release clears the entry,
    // so holding left or right moves only one step.
    private val acceptedHorizontalKeys = mutableSetOf<Int>()
    // Queued half-hour moves, which startNextTimeMove runs one at a time.
    private val pendingTimeMoves = ArrayDeque<TimeMove>()
    private var timeMoveGeneration = 0L
    private var timeMoveRunning = false
    // Delayed activation actions run only if the guide is still attached and its window has focus.
    // The returned task removes the posted runnable.
    private val activationKey = DpadActivationKey(object : CategoryBrowseScheduler {
        override fun schedule(delayMillis: Long, action: () -> Unit): CategoryBrowseTask {
            val runnable = Runnable { if (isAttachedToWindow && hasWindowFocus()) action() }
            postDelayed(runnable, delayMillis)
            return CategoryBrowseTask { removeCallbacks(runnable) }
        }
    })

    // Builds a header row (a label over the name column plus the scrollable time canvas) and,
    // below it, the channel list, which takes all remaining height.
    init {
        orientation = VERTICAL
        tag = "guide-grid"
        isFocusable = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS

        header = SyncScroll(context)
        val top = LinearLayout(context)
        top.addView(
            label(context.getString(R.string.media_channels)),
            LayoutParams(nameWidth, dp(36)).apply { marginEnd = dp(4) },
        )
        header.isHorizontalScrollBarEnabled = false
        headerTimeline.tag = "guide-time-canvas"
        val headerWidth = timelineWidth()
        header.addView(headerTimeline, FrameLayout.LayoutParams(headerWidth, dp(36)))
        top.addView(header, LayoutParams(0, dp(36), 1f))
        addView(top)

        list = GuideChannelList(context, this)
        list.tag = "guide-list"
        list.divider = null
        list.dividerHeight = 0
        list.cacheColorHint = Color.TRANSPARENT
        list.selector = ColorDrawable(Color.TRANSPARENT)
        list.itemsCanFocus = true
        list.descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Saved list state is disabled; vertical positions are restored through
        // GuideVerticalPosition instead.
        list.isSaveEnabled = false
        list.adapter = object : BaseAdapter() {
            override fun getCount() = channels.size
            override fun getItem(position: Int) = channels[position]
            override fun getItemId(position: Int) = position.toLong()
            // Recycled rows are rebound. bind handles the focus hand-over when a focused row
            // switches to another channel.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                (convertView as? ChannelRow ?: ChannelRow()).also { row ->
                    row.bind(channels[position])
                }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) = Unit
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) = demandViewport()
        })
        // Row height follows the list height. A restore still pending after layout is retried
        // here, now that rows exist.
        list.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            resizeRows(currentHeight = bottom - top)
            if (nativeRestorePending) postNativeRestore()
        }
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // The header is drawn and the initial viewport reported right away. Scroll sync and the
        // viewport demand wait for a post because they need laid-out children.
        redrawHeader()
        controller.onGuideViewportState(
            GuideViewportState(visibleStart = viewportAnchor, canvas = window),
        )
        post {
            if (isAttachedToWindow) {
                notifyTimeWindow()
                syncScrollPosition()
                demandViewport()
            }
        }
    }

    // Canvas width in pixels: one slotWidth per 1,800 seconds. A 3-hour canvas with a 148-pixel
    // slot is 6 × 148 = 888 pixels, and the result is never below 1.
    private fun timelineWidth() =
        ((Duration.between(window.start, window.end).seconds / 1_800.0) * slotWidth)
            .toInt().coerceAtLeast(1)

    // While focus is inside the guide, vertical keys never reach super, even when unhandled.
    // Horizontal and activation keys fall back to super only when handleGuideKey declines them.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (continueActivationKey(event)) return true
        if (hasFocus() && isVerticalKey(event)) return handleGuideKey(event)
        if (hasFocus() && handleGuideKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    // Thin accessors over the activation key helper, so other screen code can query or cancel a
    // held activation.
    internal fun continueActivationKey(event: KeyEvent): Boolean =
        activationKey.continueKeyEvent(event)

    internal fun hasPendingActivationKey() = activationKey.hasPendingAction

    internal fun contextOpeningGesture() = activationKey.callbackGesture

    internal fun heldActivationGesture() = activationKey.heldGesture

    internal fun cancelActivationKey() = activationKey.cancel()

    // The pre-draw listener is tied to attachment and is removed in onDetachedFromWindow.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(verticalRestoreListener)
    }

    private fun attachStateSummary(guide: RealEpgGuideView): String =
        "first=${guide.list.firstVisiblePosition} top=${guide.list.getChildAt(0)?.top} " +
            "selected=${guide.list.selectedItemPosition} " +
            "focus=${guide.channelIds.indexOf(guide.logicalFocus.channelId)} " +
            "playing=${guide.channelIds.indexOf(guide.controller.playingChannelId)} " +
            "generation=${guide.navigationGeneration} " +
            "row=${guide.rowExtent} offset=${guide.scrollOffset} " +
            "pending=${guide.pendingVerticalPosition != null}"

    // Detaching voids all posted restores, queued time moves and held key state, so nothing runs
    // against a detached view.
    override fun onDetachedFromWindow() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(verticalRestoreListener)
        }
        renderProbe?.let { probe ->
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(probe)
        }
        renderProbe = null
        nativeRestoreTicket += 1
        nativeRestorePending = false
        acceptedVerticalKeys.clear()
        acceptedHorizontalKeys.clear()
        cancelTimeNavigation()
        activationKey.cancel()
        super.onDetachedFromWindow()
    }

    // Losing window focus drops held keys and queued moves, because their release events may never
    // arrive.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) {
            activationKey.cancel()
            acceptedHorizontalKeys.clear()
            cancelTimeNavigation()
        } else activationKey.finish()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    // Returns true when the key was consumed. An activation press first cancels queued time moves.
    // The focus at press time is then snapshotted, so a delayed action targets the programme that
    // was focused when the key went down.
    fun handleGuideKey(event: KeyEvent): Boolean {
        if (continueActivationKey(event)) return true
        if (controller.guideCategoriesOpen || channelIds.isEmpty()) return false
        if (DpadActivationKey.isActivation(event.keyCode) && event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 && !event.isCanceled
        ) cancelTimeNavigation()
        val submittedChannelId = logicalFocus.channelId
        val submittedTime = logicalFocus.timeAnchor
        val submittedEventId = logicalFocus.eventId
        val submittedGeneration = navigationGeneration
        val submittedState = stateTriple()
        // Activation counts as a channel gesture at channel level, or in compact mode when native
        // focus is on a channel name button (tag prefix "channel:").
        val channelGesture = isChannelLevel() ||
            (compact && findFocus()?.tag?.toString()?.startsWith("channel:") == true)
        // The event is resolved only for activation keys, because no other key uses it.
        val submittedEvent = if (DpadActivationKey.isActivation(event.keyCode)) {
            EpgPresentation.focused(
                controller.epg(submittedChannelId).events,
                submittedTime,
                submittedEventId,
            )
        } else null
        val activate = {
            when {
                channelGesture -> openChannelHistory(submittedChannelId)
                else -> activateProgramme(submittedChannelId, submittedEvent, false)
            }
        }
        // With a context callback, the activation helper receives three things: a guard that is
        // true only if nothing changed since the press (attachment, focus, generation, channel,
        // anchor and controller state), the context action, and the normal activation. Without a
        // context callback, only the non-compact layout routes activation through the helper. In
        // compact mode, activation keys then return false so the focused button handles them
        // itself.
        if (channelContext != null) {
            if (activationKey.onKeyEvent(
                    event,
                    {
                        isAttachedToWindow && hasFocus() &&
                            !controller.guideCategoriesOpen &&
                            navigationGeneration == submittedGeneration &&
                            logicalFocus.channelId == submittedChannelId &&
                            logicalFocus.timeAnchor == submittedTime &&
                            stateTriple() == submittedState
                    },
                    { channelContext?.invoke(submittedChannelId) },
                    activate,
                )
            ) return true
        } else if (!compact && activationKey.onKeyEvent(event, activate)) return true
        return when {
            // The release of a vertical key is consumed only if its press was accepted here.
            isVerticalKey(event) && event.action == KeyEvent.ACTION_UP ->
                finishVerticalKey(event)
            // Vertical presses move on every repeat too. A fresh press first clears any stale
            // acceptance, and the key is recorded only when a move happened. So a press at the
            // bottom row returns false and its release passes on.
            isVerticalKey(event) && event.action == KeyEvent.ACTION_DOWN && !event.isCanceled ->
                {
                    if (event.repeatCount == 0) {
                        acceptedVerticalKeys.remove(event.keyCode)
                    }
                    moveVertical(if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1).also {
                        if (it) {
                            acceptedVerticalKeys.add(event.keyCode)
                        }
                    }
                }
            // Horizontal presses act only on the first non-cancelled down. Repeats still return
            // true, so the held key is swallowed.
            event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT) &&
                event.action != KeyEvent.ACTION_UP -> {
                if (event.action == KeyEvent.ACTION_DOWN && !event.isCanceled &&
                    event.repeatCount == 0 && acceptedHorizontalKeys.add(event.keyCode)
                ) {
                    activationKey.cancel()
                    when {
                        // In the non-compact layout at channel level, right enters the programme
                        // grid and left calls left(). Otherwise, left steps back in time and right
                        // steps forward 1,800 seconds.
                        !compact && isChannelLevel() -> when (event.keyCode) {
                            KeyEvent.KEYCODE_DPAD_RIGHT -> enterProgrammeGrid()
                            else -> left()
                        }
                        event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> performShortLeft()
                        event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> moveTime(1)
                    }
                }
                true
            }
            event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT) &&
                event.action == KeyEvent.ACTION_UP -> {
                acceptedHorizontalKeys.remove(event.keyCode)
                true
            }
            else -> false
        }
    }

    // Access, service and category of the controller state, compared to detect a state switch
    // between a key press and its delayed action.
    private fun stateTriple() =
        controller.state?.let { Triple(it.accessId, it.serviceKey, it.categoryId) }

    private val acceptedVerticalKeys = mutableSetOf<Int>()

    private fun isVerticalKey(event: KeyEvent) =
        event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN

    // Removes the key from the accepted set, so it returns true at most once per accepted press.
    fun finishVerticalKey(event: KeyEvent) =
        event.action == KeyEvent.ACTION_UP && isVerticalKey(event) &&
            acceptedVerticalKeys.remove(event.keyCode)

    // A down press from the toolbar is marked as accepted, so its release is consumed by the guide
    // rather than the toolbar.
    fun enterFromToolbar(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN ||
            event.isCanceled
        ) return false
        return focusInitialChannel().also { entered ->
            if (entered) acceptedVerticalKeys.add(event.keyCode)
        }
    }

    // Briefly letting the guide take focus before its children parks native focus on the guide
    // itself. This keeps focus from being dropped while rows rebind or the list repositions.
    private fun keepNativeFocus() {
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        requestFocus()
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
    }

    // The restore runs after the list's pending layout. It is skipped if focus moved, a newer
    // restore was requested, the guide lost focus or the categories opened.
    private fun postNativeRestore() {
        val ticket = nativeRestoreTicket
        val generation = navigationGeneration
        list.post {
            if (generation == navigationGeneration && ticket == nativeRestoreTicket &&
                nativeRestorePending && isAttachedToWindow &&
                !controller.guideCategoriesOpen && hasFocus()
            ) restoreNativeFocus()
        }
    }

    // Only rows currently laid out are searched, so an off-screen channel yields null.
    private fun rowFor(channelId: String?): ChannelRow? =
        (0 until list.childCount).mapNotNull { list.getChildAt(it) as? ChannelRow }
            .firstOrNull { it.channelId() == channelId }

    // When the row isn't laid out yet, the pending flag is left as it was and the layout listener
    // retries. A focus request inside focusAt can run listeners that change the generation, so the
    // flag is cleared only if the generation is unchanged.
    internal fun restoreNativeFocus() {
        if (controller.guideCategoriesOpen || !hasFocus()) return
        val row = rowFor(logicalFocus.channelId) ?: return
        if (row.matchesLogicalFocus()) {
            nativeRestorePending = false
            return
        }
        nativeRestorePending = true
        val generation = navigationGeneration
        val requested = row.focusAt(logicalFocus.timeAnchor)
        if (requested && generation == navigationGeneration) nativeRestorePending = false
    }

    // Drops every posted restore, queued move and held key without touching the logical focus, for
    // when focus leaves the guide.
    fun invalidatePendingFocusRestoration() {
        activationKey.cancel()
        acceptedHorizontalKeys.clear()
        cancelTimeNavigation()
        navigationGeneration += 1
        nativeRestoreTicket += 1
        nativeRestorePending = false
    }

    // Runs when native focus lands on a view in the non-compact layout. If that view isn't the
    // logical focus, a restore is posted so the logical focus wins.
    private fun reconcileNativeFocus() {
        if (rowBinding || layingOutRows || nativeRestorePending ||
            !hasFocus() || controller.guideCategoriesOpen
        ) return
        val row = rowFor(logicalFocus.channelId)
        if (row?.matchesLogicalFocus() == true) return
        nativeRestorePending = true
        postNativeRestore()
    }

    fun refreshCatchupIndicators() {
        for (index in 0 until list.childCount) {
            (list.getChildAt(index) as? ChannelRow)?.refreshCatchupIndicator()
        }
    }

    // Reconciles time-based state first, then lets rows rebuild as needed and re-resolves the
    // focused event id. When events load or the current programme ends, the event under the anchor
    // may change; the new id is then stored and reported.
    fun refresh() {
        // A canvas adopted from the controller needs the header width recomputed and every row's
        // cached state cleared, so each row's next refresh rebuilds its cells.
        if (restoredTimeViewport) {
            restoredTimeViewport = false
            headerTimeline.layoutParams.width = timelineWidth()
            headerTimeline.requestLayout()
            for (index in 0 until list.childCount) {
                (list.getChildAt(index) as? ChannelRow)?.shownState = null
            }
            redrawHeader()
        }
        // A different available window, time zone or label date moves the tick labels, so the
        // header is redrawn. Otherwise only the now marker moves.
        if (availableWindow != controller.epgWindow ||
            zone != ZoneId.systemDefault() ||
            labelDate != controller.epgNow.atZone(zone).toLocalDate()) {
            availableWindow = controller.epgWindow
            zone = ZoneId.systemDefault()
            redrawHeader()
        } else updateNowMarker(headerTimeline)
        notifyTimeWindow()
        for (index in 0 until list.childCount) (list.getChildAt(index) as? ChannelRow)?.refresh()
        val focus = logicalFocus
        val visibleFocus = EpgPresentation.focused(
            controller.epg(focus.channelId).events,
            focus.timeAnchor,
            focus.eventId,
        )
        if (visibleFocus?.eventId != focus.eventId) {
            logicalFocus = focus.copy(eventId = visibleFocus?.eventId)
            controller.onGuideFocus(focus.channelId, focus.timeAnchor, visibleFocus?.eventId)
        }
        syncScrollPosition()
        demandViewport()
        // A native scroll that hit an edge earlier is still waiting for its canvas extension.
        if (edgeIntent != 0) scheduleTimeRefresh()
    }

    // If a vertical restore is still pending, the list is about to be repositioned, so focus is
    // parked on the guide and the pre-draw pass places it. Otherwise the stored logical focus is
    // focused.
    fun focusInitialChannel(): Boolean {
        if (controller.guideCategoriesOpen || channelIds.isEmpty()) return false
        return when {
            pendingVerticalPosition != null -> {
                keepNativeFocus()
                true
            }
            else -> restoreLogicalFocus()
        }
    }

    // A pending position that still matches has not been applied yet, so it is returned as it is.
    // Otherwise the first visible row's top and the focused row's top are recorded; selectedTop is
    // null when the focused row is off screen.
    fun captureVerticalPosition(): GuideVerticalPosition? {
        val state = renderedState ?: return null
        pendingVerticalPosition?.takeIf {
            verticalRestoreGeneration == verticalNavigationGeneration &&
                it.matches(state, channelIds, logicalFocus)
        }?.let { return it }
        val firstChannel = channelIds.getOrNull(list.firstVisiblePosition) ?: return null
        val top = list.getChildAt(0)?.top ?: return null
        val selectedIndex = channelIds.indexOf(logicalFocus.channelId) - list.firstVisiblePosition
        val selectedTop = list.getChildAt(selectedIndex)?.top
        return GuideVerticalPosition(
            state.accessId,
            state.serviceKey,
            state.categoryId,
            channelIds,
            logicalFocus,
            firstChannel,
            top,
            selectedTop,
            rowExtent,
        )
    }

    // A position is kept only if it was taken for the same state, channel list and focus. It is
    // applied on the next pre-draw pass.
    fun restoreVerticalPosition(position: GuideVerticalPosition?) {
        val state = controller.state ?: return
        if (position?.matches(state, channelIds, logicalFocus) == true) {
            pendingVerticalPosition = position
            verticalRestoreExtent = 0
            verticalRestoreGeneration = verticalNavigationGeneration
        }
    }

    // Returns false only after moving the list, which cancels that frame. Two passes are needed:
    // the first records rowExtent and repositions the list, and the next sees the extent unchanged
    // and finishes by restoring native focus. If a resize changed rowExtent between passes, the
    // position is applied again.
    private fun applyVerticalPosition(): Boolean {
        val position = pendingVerticalPosition ?: return true
        if (list.height <= 0 || list.childCount == 0) return true
        val state = controller.state
        if (state == null || verticalRestoreGeneration != verticalNavigationGeneration ||
            !position.matches(state, channelIds, logicalFocus)) {
            pendingVerticalPosition = null
            return true
        }
        if (verticalRestoreExtent == rowExtent) {
            pendingVerticalPosition = null
            if (hasFocus()) restoreNativeFocus()
            return true
        }
        verticalRestoreExtent = rowExtent
        val selectionTop = position.selectedTop(rowExtent)
        // A saved selection more than one row above the top, or below the bottom, can't be shown,
        // so the logical focus is focused the normal way instead.
        if (hasFocus() && (
                selectionTop < -rowExtent ||
                    selectionTop >= list.height
                )
        ) {
            pendingVerticalPosition = null
            restoreLogicalFocus()
            return true
        }
        nativeRestoreTicket += 1
        // With focus, the focused channel is placed at its saved top and native focus is restored
        // on the next pass. Without focus, only the first visible row is restored.
        if (hasFocus() && !controller.guideCategoriesOpen) {
            nativeRestorePending = true
            list.setSelectionFromTop(channelIds.indexOf(logicalFocus.channelId), selectionTop)
        } else {
            list.setSelectionFromTop(
                channelIds.indexOf(position.firstChannel),
                position.top,
            )
        }
        return false
    }

    // A touch press cancels a pending vertical restore, so the list doesn't jump under the finger.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) pendingVerticalPosition = null
        return super.dispatchTouchEvent(event)
    }

    // The controller's focus and level take precedence over the local copies.
    fun restoreLogicalFocus(revealTime: Boolean = false): Boolean {
        cancelTimeNavigation()
        val focus = controller.guideFocus ?: logicalFocus
        horizontalLevel = controller.guideHorizontalLevel
        return focusPosition(
            focus.channelId,
            focus.timeAnchor,
            revealTime,
            eventId = focus.eventId,
        )
    }

    // Adopts the controller's focus, level and viewport without moving native focus or the list,
    // and returns false if that channel isn't listed. A changed canvas is only marked here; the
    // next refresh applies it.
    fun adoptControllerFocusWithoutRequest(): Boolean {
        val focus = controller.guideFocus ?: return false
        val channelIndex = channelIds.indexOf(focus.channelId)
        if (channelIndex < 0) return false
        cancelTimeNavigation()
        navigationGeneration += 1
        nativeRestoreTicket += 1
        nativeRestorePending = false
        if (focus.channelId != logicalFocus.channelId) {
            verticalNavigationGeneration += 1
            pendingVerticalPosition = null
        }
        logicalFocus = focus.copy(channelIndex = channelIndex)
        horizontalLevel = controller.guideHorizontalLevel
        controller.guideViewport?.let { viewport ->
            if (window != viewport.canvas || viewportAnchor != viewport.visibleStart) {
                window = viewport.canvas
                viewportAnchor = viewport.visibleStart
                scrollOffset = EpgGuideViewport.scrollPixels(window, viewportAnchor, slotWidth)
                restoredTimeViewport = true
            }
        }
        return true
    }

    fun isChannelLevel() = horizontalLevel == GuideHorizontalLevel.CHANNEL

    fun focusChannelColumn(): Boolean = changeHorizontalLevel(GuideHorizontalLevel.CHANNEL)

    fun enterProgrammeGrid(): Boolean = changeHorizontalLevel(GuideHorizontalLevel.EPG)

    // Keeps the current channel and anchor. focusPosition then moves native focus between the name
    // button and the cells according to the new level.
    private fun changeHorizontalLevel(level: GuideHorizontalLevel): Boolean {
        if (controller.guideCategoriesOpen || channelIds.isEmpty()) return false
        activationKey.cancel()
        cancelTimeNavigation()
        horizontalLevel = level
        controller.onGuideHorizontalLevel(level)
        return focusPosition(logicalFocus.channelId, logicalFocus.timeAnchor, false)
    }

    // The stored event id is reused only for the same channel and anchor, so moving to another
    // channel or time resolves the event afresh.
    private fun defaultEventId(channelId: String, anchor: Instant): String? =
        logicalFocus.eventId.takeIf {
            logicalFocus.channelId == channelId && logicalFocus.timeAnchor == anchor
        }

    // The central focus change. It updates and reports the logical focus, may shift the viewport
    // to reveal it, refreshes rows, then moves native focus. Any callback into the controller or
    // onFocusedEvent may start a newer focus change. After each one, a changed generation means
    // the newer change owns the view, so this call stops early and still returns true. It returns
    // false only for an unknown channel or open categories.
    private fun focusPosition(
        channelId: String,
        requestedAnchor: Instant,
        revealTime: Boolean,
        timeDirection: Int = 0,
        eventId: String? = defaultEventId(channelId, requestedAnchor),
        resolvedFocus: EpgEvent? = null,
        fromTimeline: Boolean = false,
    ): Boolean {
        val channelIndex = channels.indexOfFirst { it.id == channelId }
        if (channelIndex < 0 || controller.guideCategoriesOpen) return false
        val availableWindow = controller.epgWindow
        // When revealing, the anchor is clamped into the available window, whose end is exclusive:
        // for a window ending at 24:00, an anchor of 24:30 becomes 23:59:59.999.
        val boundedAnchor = if (revealTime) {
            requestedAnchor.coerceAtMost(availableWindow.end.minusMillis(1))
                .coerceAtLeast(availableWindow.start)
        } else requestedAnchor
        val events = controller.epg(channelId).events
        // A caller-resolved event is used only if it belongs to this channel, has the requested id
        // and covers the anchor. Otherwise the event is looked up among the channel's events.
        val cursorEvent = resolvedFocus
            ?.takeIf {
                it.channelId == channelId &&
                    (eventId == null || it.eventId == eventId) &&
                    it.startInstant <= boundedAnchor && boundedAnchor < it.endInstant
            }
        var focusedEvent = cursorEvent ?: EpgPresentation.focused(events, boundedAnchor, eventId)
        val generation = ++navigationGeneration
        nativeRestorePending = true
        nativeRestoreTicket += 1
        if (channelId != logicalFocus.channelId) {
            verticalNavigationGeneration += 1
            pendingVerticalPosition = null
        }
        logicalFocus = GuideFocusState(
            channelId = channelId,
            timeAnchor = boundedAnchor,
            eventId = focusedEvent?.eventId,
            channelIndex = channelIndex,
        )
        val row = rowFor(channelId)
        // A pending vertical restore that is still valid after the focus update decides where the
        // row goes.
        val pending = pendingVerticalPosition?.takeIf {
            verticalRestoreGeneration == verticalNavigationGeneration &&
                controller.state.let { current -> current != null && it.matches(current, channelIds, logicalFocus) }
        }
        // The target row top is the pending restore if any, else the row's current position.
        // Failing both, it is the top edge when the channel lies above the visible rows, or the
        // bottom slot when below: a 600-pixel list with 40-pixel rows puts it at 560.
        val targetTop = pending?.selectedTop(rowExtent) ?: row?.top
            ?: if (channelIndex < list.firstVisiblePosition) 0
            else (list.height - rowExtent).coerceAtLeast(0)
        if (list.selectedItemPosition != channelIndex || pending != null) {
            list.setSelectionFromTop(channelIndex, targetTop)
        }
        controller.onGuideFocus(channelId, boundedAnchor, focusedEvent?.eventId)
        if (generation != navigationGeneration) return true
        var rebased = false
        // Revealing finds the focused event's cell to pass its extent, adding a caller-resolved
        // event missing from the channel list. Timeline moves pass only the anchor, so the view
        // follows the cursor rather than the programme's edges.
        if (revealTime) {
            this.availableWindow = controller.epgWindow
            val start = visibleStart()
            val eventsForReveal =
                if (cursorEvent == null || events.contains(cursorEvent)) events
                else events + cursorEvent
            val focusedCell = focusedEvent?.let { selected ->
                EpgTimelineLayout.cells(eventsForReveal, selected.eventId).firstOrNull { cell ->
                    if (selected.eventId == null) cell.event == selected
                    else cell.event.eventId == selected.eventId &&
                        cell.event.startInstant == selected.startInstant &&
                        cell.event.endInstant == selected.endInstant
                }
            }
            val shifted = EpgGuideViewport.revealStart(
                available = this.availableWindow,
                currentStart = start,
                viewportSeconds = viewportSeconds(),
                focus = if (fromTimeline || focusedCell == null) boundedAnchor
                else focusedCell.start,
                direction = timeDirection,
                focusEnd = if (fromTimeline) null else focusedCell?.end,
            )
            // Only a shifted start rebuilds the canvas, header and rows.
            if (shifted != start) {
                rebase(shifted)
                syncScrollPosition()
                redrawHeader()
                rebased = true
            }
        }
        if (generation != navigationGeneration) return true
        notifyTimeWindow()
        if (generation != navigationGeneration) return true
        // Timeline moves never carry an event id, so the event under the new anchor is resolved
        // here, after the window may have been extended and rebased.
        if (fromTimeline) {
            val positionEvent = EpgPresentation.focused(
                controller.epg(channelId).events,
                boundedAnchor,
                null,
            )
            if (positionEvent != focusedEvent) {
                focusedEvent = positionEvent
                logicalFocus = logicalFocus.copy(eventId = positionEvent?.eventId)
                controller.onGuideFocus(channelId, boundedAnchor, positionEvent?.eventId)
                if (generation != navigationGeneration) return true
            }
        }
        onFocusedEvent(focusedEvent)
        if (generation != navigationGeneration) return true
        updateCursorMarker()
        for (index in 0 until list.childCount) {
            (list.getChildAt(index) as? ChannelRow)?.apply {
                updateSelection()
                if (rebased) refresh()
            }
        }
        // If the row isn't laid out or declines focus, focus is parked on the guide and the list
        // is scrolled. The posted restore then focuses the cell after layout.
        if (row == null || !row.focusAt(boundedAnchor)) {
            keepNativeFocus()
            list.setSelectionFromTop(channelIndex, targetTop)
        }
        postNativeRestore()
        return true
    }

    // Up from the first channel hands focus to the toolbar. If the toolbar takes it, posted
    // restores are voided so they don't pull focus back. Down from the last channel leaves the
    // channel unchanged and returns false.
    private fun moveVertical(direction: Int): Boolean {
        activationKey.cancel()
        cancelTimeNavigation()
        val current = GuideNavigation.channelIndex(channelIds, logicalFocus)
        if (direction < 0 && current == 0) {
            return focusToolbar().also { moved ->
                if (moved) invalidatePendingFocusRestoration()
            }
        }
        val focus = GuideNavigation.moveChannel(channelIds, logicalFocus, direction)
        if (focus.channelId == logicalFocus.channelId) return false
        return focusPosition(focus.channelId, focus.timeAnchor, false)
    }

    // A left step at the live edge switches to the channel column instead of calling left().
    internal fun performShortLeft() {
        moveTime(-1) { focusChannelColumn() }
    }

    // Moves are queued, with at most 32 waiting, so fast key presses run in order. Presses beyond
    // that are dropped.
    private fun moveTime(direction: Int, onLiveEdge: () -> Unit = left) {
        activationKey.cancel()
        if (pendingTimeMoves.size < 32) pendingTimeMoves.addLast(TimeMove(direction, onLiveEdge))
        startNextTimeMove()
    }

    // Bumping the generation makes a running move's later checks fail. Any adjacent EPG request
    // the controller has in flight is cancelled too.
    private fun cancelTimeNavigation() {
        timeMoveGeneration += 1
        timeMoveRunning = false
        pendingTimeMoves.clear()
        controller.cancelAdjacentEpgRequest()
    }

    // Records focus in compact mode after native focus has already moved. It updates the logical
    // state without calling focusPosition, which would move native focus again.
    private fun recordCompactNativeFocus(
        channelId: String,
        anchor: Instant,
        eventId: String?,
    ) {
        cancelTimeNavigation()
        navigationGeneration += 1
        if (channelId != logicalFocus.channelId) {
            verticalNavigationGeneration += 1
            pendingVerticalPosition = null
        }
        logicalFocus = GuideFocusState(
            channelId = channelId,
            timeAnchor = anchor,
            eventId = eventId,
            channelIndex = channelIds.indexOf(channelId),
        )
    }

    // Takes one queued move. In normal mode, a backward step from the live edge runs that move's
    // live-edge callback and discards the rest of the queue. A target 1,800 seconds away that
    // falls outside the available window asks the controller to extend it. If that call cancelled
    // navigation or changed focus, the move stops. The new anchor comes from
    // GuideNavigation.moveTime and, when stepping back in normal mode, is kept no earlier than
    // now. After focusPosition, the next queued move runs.
    private fun startNextTimeMove() {
        if (timeMoveRunning || pendingTimeMoves.isEmpty()) return
        val move = pendingTimeMoves.removeFirst()
        val direction = move.direction
        val focus = logicalFocus
        val generation = ++timeMoveGeneration
        val focusGeneration = navigationGeneration
        val navigationMode = controller.guideNavigationMode
        val leavingLiveEdge = direction < 0 && navigationMode == GuideNavigationMode.NORMAL
        val atLiveEdge = leavingLiveEdge && isAtLiveEdge()
        if (atLiveEdge) {
            pendingTimeMoves.clear()
            move.onLiveEdge()
            return
        }
        val requested = focus.timeAnchor.plusSeconds(direction * 1_800L)
        if (requested < controller.epgWindow.start || requested >= controller.epgWindow.end) {
            controller.extendEpgWindow(direction)
        }
        if (generation != timeMoveGeneration || focusGeneration != navigationGeneration) {
            return
        }
        val anchor = GuideNavigation.moveTime(
            events = emptyList(),
            anchor = focus.timeAnchor,
            direction = direction,
            bounds = controller.epgWindow,
        ).let { requested ->
            if (leavingLiveEdge && requested < controller.epgNow) {
                requested.coerceAtLeast(controller.epgNow)
            } else requested
        }
        focusPosition(
            channelId = focus.channelId,
            requestedAnchor = anchor,
            revealTime = true,
            timeDirection = direction,
            eventId = null,
            fromTimeline = true,
        )
        startNextTimeMove()
    }

    // True when the focused event and anchor, taken with the current EPG time, give the live-edge
    // context.
    fun isAtLiveEdge(): Boolean {
        val epgEvent = EpgPresentation.focused(
            controller.epg(logicalFocus.channelId).events,
            logicalFocus.timeAnchor,
            logicalFocus.eventId,
        )
        val liveContext = GuideLiveEdge.context(
            events = listOfNotNull(epgEvent),
            anchor = logicalFocus.timeAnchor,
            now = controller.epgNow,
        )
        return liveContext == GuideTemporalContext.LIVE_EDGE
    }

    // Acts only in historical mode: the anchor is snapped with civilAnchor in the guide's zone,
    // then moved back one step.
    fun performHistoricalLeft(): Boolean {
        if (controller.guideNavigationMode != GuideNavigationMode.HISTORICAL) return false
        if (controller.guideCategoriesOpen || !hasFocus()) return false
        val channelId = logicalFocus.channelId
        val anchor = logicalFocus.timeAnchor
        val civilAnchor = GuideNavigation.civilAnchor(anchor, zone)
        focusPosition(channelId, civilAnchor, false, eventId = null)
        moveTime(-1)
        return true
    }

    // Switches the controller to the historical guide and changes nothing if it refuses. Focus
    // then moves to the programme grid at the civil anchor of now, followed by one step back.
    // Being focusable in touch mode lets requestFocus succeed after touch input as well.
    internal fun openChannelHistory(channelId: String) {
        if (!channelIds.contains(channelId) || controller.guideCategoriesOpen) return
        cancelTimeNavigation()
        if (!controller.enterHistoricalGuide()) return
        horizontalLevel = GuideHorizontalLevel.EPG
        controller.onGuideHorizontalLevel(GuideHorizontalLevel.EPG)
        isFocusableInTouchMode = true
        requestFocus()
        val civilAnchor = GuideNavigation.civilAnchor(controller.epgNow, zone)
        focusPosition(channelId, civilAnchor, revealTime = true, eventId = null)
        moveTime(-1)
    }

    // In historical mode with no event, nothing happens. An event not airing now opens its
    // programme, and so does a key press on an airing event outside normal mode. Everything else
    // plays the channel: a touch on an airing event in any mode, a key press on one in normal
    // mode, and no event in normal mode.
    internal fun activateProgramme(
        channelId: String,
        event: EpgEvent?,
        touch: Boolean,
    ) {
        if (event == null && controller.guideNavigationMode == GuideNavigationMode.HISTORICAL) return
        val now = controller.epgNow
        if (event != null && (
                (!touch && controller.guideNavigationMode != GuideNavigationMode.NORMAL) ||
                    event.startInstant > now || now >= event.endInstant
                )
        ) openProgramme(event) else play(channelId)
    }

    fun renderedTimeWindow() = window
    fun visibleTimeStart() = visibleStart()
    fun visibleTimeEnd() = visibleStart().plusSeconds(viewportSeconds())

    // Compact rows are a fixed 58 dp. Otherwise the row is a twelfth of the list height, clamped
    // to 24–38 dp: at density 1, a 360-pixel list gives 30, and a 600-pixel list gives 50, clamped
    // to 38. The focused and first rows' tops are captured before the change and reapplied after
    // the rows resize. Focus is parked meanwhile so it survives the rebind.
    private fun resizeRows(currentHeight: Int) {
        val measured = if (compact) dp(58)
        else (currentHeight / 12).coerceIn(dp(24), dp(38))
        if (currentHeight <= 0 || measured == rowExtent) return
        val generation = navigationGeneration
        val firstPosition = list.firstVisiblePosition.coerceAtLeast(0)
        val firstTop = list.getChildAt(0)?.top ?: 0
        val restoreChannelFocus = hasFocus() && !controller.guideCategoriesOpen
        val selectedPosition = GuideNavigation.channelIndex(channelIds, logicalFocus)
        val selectedTop = list.getChildAt(selectedPosition - firstPosition)?.top ?: firstTop
        if (restoreChannelFocus) {
            nativeRestorePending = true
            nativeRestoreTicket += 1
            keepNativeFocus()
        }
        val ticket = nativeRestoreTicket
        rowExtent = measured
        for (index in 0 until list.childCount) {
            (list.getChildAt(index) as? ChannelRow)?.resize()
        }
        (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
        post {
            if (isAttachedToWindow && generation == navigationGeneration &&
                ticket == nativeRestoreTicket) {
                if (restoreChannelFocus && selectedPosition >= 0) {
                    list.setSelectionFromTop(selectedPosition, selectedTop)
                } else list.setSelectionFromTop(firstPosition, firstTop)
                if (restoreChannelFocus && nativeRestorePending) postNativeRestore()
            }
        }
    }

    // Visible duration from the header width, never less than three slots. A 740-pixel header with
    // 148-pixel slots gives 5 slots, or 9,000 seconds. Before layout the width is 0, and three
    // slots give 5,400 seconds.
    private fun viewportSeconds(): Long =
        ((header.width.coerceAtLeast(slotWidth * 3).toDouble() / slotWidth) * 1_800.0)
            .toLong().coerceAtLeast(1)

    private fun visibleStart(): Instant = viewportAnchor

    // Moves the view to start at the anchor, keeping or rebuilding the canvas inside the available
    // window. An unchanged canvas only needs the new offset reported. A new canvas changes every
    // pixel position, so widths are updated and rows invalidated, with scroll feedback suppressed
    // until after layout.
    private fun rebase(requestedAnchor: Instant) {
        val nextWindow = EpgGuideViewport.retainCanvas(
            current = window,
            available = availableWindow,
            visibleStart = requestedAnchor,
            viewportSeconds = viewportSeconds(),
        )
        val nextAnchor = EpgGuideViewport.clampAnchor(
            canvas = nextWindow,
            anchor = requestedAnchor,
            viewportSeconds = viewportSeconds(),
        )
        val sameWindow = nextWindow == window
        window = nextWindow
        viewportAnchor = nextAnchor
        scrollOffset = EpgGuideViewport.scrollPixels(window, viewportAnchor, slotWidth)
        if (sameWindow) {
            notifyTimeWindow()
            return
        }
        reflowing = true
        headerTimeline.layoutParams.width = timelineWidth()
        headerTimeline.requestLayout()
        for (index in 0 until list.childCount) {
            (list.getChildAt(index) as? ChannelRow)?.shownState = null
        }
        post {
            syncScrollPosition()
            reflowing = false
        }
        notifyTimeWindow()
    }

    // Reports both the visible start with its canvas and the canvas on its own.
    private fun notifyTimeWindow() {
        controller.onGuideViewportState(
            GuideViewportState(visibleStart = viewportAnchor, canvas = window),
        )
        controller.onGuideTimeViewport(window)
    }

    // Selects the channel's row in the list. In compact mode, once rebinding finishes, focus
    // returns to the view tagged focusTag. This is skipped if focus moved, left the guide, touch
    // mode began or the categories opened in the meantime.
    fun restoreChannel(channelId: String, focusTag: String?) {
        val index = channels.indexOfFirst { it.id == channelId }
        if (index < 0 || controller.guideCategoriesOpen) return
        val savedFocus = findFocus()
        val savedTag = savedFocus?.tag
        val generation = navigationGeneration
        list.setSelection(index)
        if (!compact) return
        post {
            val focusWasLostDuringRebinding = !hasFocus() && rootView.findFocus() != null
            val changedBeforeRestore = savedTag != null && findFocus()?.tag != savedTag
            if (generation == navigationGeneration && isAttachedToWindow &&
                !isInTouchMode && !controller.guideCategoriesOpen &&
                !focusWasLostDuringRebinding && !changedBeforeRestore
            ) findViewWithTag<View>(focusTag)?.requestFocus()
        }
    }

    // Coalesces scroll events into one posted report of channel ids, from the first visible row to
    // one past the last, capped at 12. With rows 5 to 9 visible out of 20 channels, it reports 5
    // to 10. At the end of the list, the extra row is clamped to the last index.
    private fun demandViewport() {
        if (viewportPending) return
        viewportPending = true
        post {
            viewportPending = false
            if (!isAttachedToWindow || list.childCount == 0) return@post
            val first = list.firstVisiblePosition.coerceAtLeast(0)
            val last = (list.lastVisiblePosition + 1).coerceAtMost(channels.lastIndex)
            if (last >= first) controller.onGuideViewport(channels.subList(first, last + 1).take(12).map { it.id })
        }
    }

    // Selects through the callback, then refreshes the highlight states of laid-out rows.
    private fun choose(channelId: String) {
        select(channelId)
        for (index in 0 until list.childCount) (list.getChildAt(index) as? ChannelRow)?.updateSelection()
    }

    // The range that rows and the header actually create views for: the visible slots plus one
    // slot on each side, within the canvas. With offset 740, header width 740 and 148-pixel slots,
    // firstSlot is 740 / 148 − 1 = 4 and lastSlot is ceil(1480 / 148) + 1 = 11, so slots 4 to 11
    // are built.
    private fun renderWindow(): EpgWindow {
        val firstSlot = (scrollOffset / slotWidth - 1).coerceAtLeast(0)
        val lastSlot = (((scrollOffset + header.width.coerceAtLeast(slotWidth * 3)).toDouble() / slotWidth).let {
            kotlin.math.ceil(it).toLong()
        } + 1L)
        return EpgWindow(
            start = window.start.plusSeconds(firstSlot * 1_800L),
            end = minOf(window.end, window.start.plusSeconds(lastSlot * 1_800L)),
        )
    }

    // The syncing flag keeps the resulting onScrollChanged calls from being treated as native
    // scrolls.
    private fun syncScrollPosition() {
        syncing = true
        header.scrollTo(scrollOffset, 0)
        for (index in 0 until list.childCount) (list.getChildAt(index) as? ChannelRow)?.syncScroll()
        syncing = false
    }

    // Runs at most once per posted frame. If the native scroll reached a canvas edge that is also
    // the available window's edge, the controller is first asked to extend the window. Rebasing at
    // the current start then grows the canvas in that direction, and the rows redraw.
    private fun scheduleTimeRefresh() {
        if (timeRefreshPending) return
        timeRefreshPending = true
        post {
            timeRefreshPending = false
            if (!isAttachedToWindow) return@post
            val direction = edgeIntent
            edgeIntent = 0
            val nextStart = visibleStart()
            val atEdge = if (direction < 0) window.start == availableWindow.start
            else window.end == availableWindow.end
            if (direction != 0 && atEdge && controller.extendEpgWindow(direction)) {
                availableWindow = controller.epgWindow
            }
            rebase(nextStart)
            syncScrollPosition()
            redrawHeader()
            for (index in 0 until list.childCount) (list.getChildAt(index) as? ChannelRow)?.refresh()
        }
    }

    // Rebuilds tick labels for the render window only, each placed by its share of the canvas
    // duration: in a 3-hour canvas, a tick 1 hour in sits at a third of the timeline width. The
    // now and cursor markers are added after the labels, so they draw over them.
    private fun redrawHeader() {
        headerTimeline.removeAllViews()
        labelDate = controller.epgNow.atZone(zone).toLocalDate()
        val totalMillis = Duration.between(window.start, window.end).toMillis().toDouble()
        val renderWindow = renderWindow()
        for (tick in EpgPresentation.timelineTicks(renderWindow, zone)) {
            headerTimeline.addView(
                label(EpgPresentation.timelineLabel(tick, controller.epgNow, zone)),
                FrameLayout.LayoutParams(dp(148), LayoutParams.MATCH_PARENT).apply {
                    leftMargin = ((Duration.between(window.start, tick).toMillis() / totalMillis) * timelineWidth()).toInt()
                },
            )
        }
        addNowMarker(headerTimeline)
        headerTimeline.addView(
            View(context).apply {
                tag = "epg-cursor-marker"
                setBackgroundColor(palette.text)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(dp(2), LayoutParams.MATCH_PARENT),
        )
        updateCursorMarker()
    }

    // The marker is shown only when the anchor lies inside the canvas, whose end is exclusive.
    // Layout params are reassigned only when the position changes, which avoids needless layout
    // requests.
    private fun updateCursorMarker() {
        val marker = headerTimeline.findViewWithTag<View>("epg-cursor-marker") ?: return
        marker.visibility =
            if (logicalFocus.timeAnchor >= window.start && logicalFocus.timeAnchor < window.end)
                View.VISIBLE
            else View.GONE
        val layoutParams = marker.layoutParams as FrameLayout.LayoutParams
        val left = (
            (
                Duration.between(window.start, logicalFocus.timeAnchor).toMillis().toDouble() /
                    Duration.between(window.start, window.end).toMillis()
                ) * timelineWidth()
            ).toInt()
        if (layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left
            marker.layoutParams = layoutParams
        }
    }

    private fun addNowMarker(target: FrameLayout) {
        val marker = View(context)
        marker.tag = "epg-now-marker"
        marker.setBackgroundColor(palette.accent)
        marker.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        target.addView(
            marker,
            FrameLayout.LayoutParams(dp(2), LayoutParams.MATCH_PARENT),
        )
        updateNowMarker(target)
    }

    // Unlike the cursor, the now marker stays visible exactly at the canvas end, because the range
    // 0 to 1 is inclusive. The same method serves the header and each row timeline.
    private fun updateNowMarker(target: FrameLayout) {
        val marker = target.findViewWithTag<View>("epg-now-marker") ?: return
        val total = Duration.between(window.start, window.end).seconds.toFloat()
        val fraction = Duration.between(window.start, controller.epgNow).seconds / total
        val visible = fraction in 0f..1f
        marker.visibility = if (visible) View.VISIBLE else View.GONE
        val layoutParams = marker.layoutParams as FrameLayout.LayoutParams
        val left = (fraction * timelineWidth()).toInt()
        if (layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left
            marker.layoutParams = layoutParams
        }
    }

    // Only the compact layout follows native horizontal scrolling: the offset, visible start and
    // all rows follow the scroll. An edge intent is set when scrolling right to within one slot of
    // the canvas end, or left into the first slot. Otherwise it returns false, and the caller
    // snaps the scroller back.
    internal fun acceptNativeTimeScroll(newX: Int): Boolean {
        if (!compact) return false
        val oldX = scrollOffset
        scrollOffset = newX
        viewportAnchor = EpgGuideViewport.visibleStart(window, scrollOffset, slotWidth)
        syncScrollPosition()
        edgeIntent = when {
            newX > oldX && header.width + newX >= timelineWidth() - slotWidth -> 1
            newX < oldX && newX <= slotWidth -> -1
            else -> 0
        }
        scheduleTimeRefresh()
        return true
    }

    private fun label(value: String) = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(palette.muted)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), 0, dp(8), 0)
        maxLines = if (compact) 2 else 1
        ellipsize = TextUtils.TruncateAt.END
    }

    // The background's states are checked in the order added, so focused-and-activated comes first
    // and draws the inset highlight. Focused alone uses the selection colour, activated alone the
    // fill, and everything else the plain surface. Activated text switches to the highlight
    // colour. Name buttons use the active-channel fill, programme cells the current-programme
    // fill.
    private fun button(channelName: Boolean = false) = Button(context).apply {
        id = View.generateViewId()
        textSize = 13f
        isAllCaps = false
        val fill = context.getColor(
            if (channelName) R.color.media_guide_active_channel
            else R.color.media_guide_current_programme,
        )
        val outline = context.getColor(R.color.media_guide_highlight_border)
        setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_activated),
                    intArrayOf(),
                ),
                intArrayOf(
                    context.getColor(R.color.media_guide_highlight_text),
                    palette.text,
                ),
            ),
        )
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dp(10), 0, dp(8), 0)
        minWidth = 0
        minimumWidth = 0
        minimumHeight = 0
        maxLines = if (compact) 2 else 1
        ellipsize = TextUtils.TruncateAt.END
        backgroundTintList = null
        stateListAnimator = null
        background = StateListDrawable().apply {
            addState(
                intArrayOf(
                    android.R.attr.state_focused,
                    android.R.attr.state_activated,
                ),
                focusedHighlight(fill, outline),
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                surface(palette.selection, palette.accent),
            )
            addState(intArrayOf(android.R.attr.state_activated), surface(fill, outline))
            addState(intArrayOf(), surface(palette.surface, palette.border))
        }
        setPadding(dp(10), 0, dp(8), 0)
    }

    // Two layers: an accent-bordered selection surface, with the fill surface inset 3 dp inside
    // it, which gives a ring around the activated fill.
    private fun focusedHighlight(fill: Int, outline: Int) =
        LayerDrawable(
            arrayOf(
                surface(palette.selection, palette.accent),
                surface(fill, outline),
            ),
        ).apply {
            setPaddingMode(LayerDrawable.PADDING_MODE_STACK)
            setLayerInset(1, dp(3), dp(3), dp(3), dp(3))
        }

    private fun surface(fill: Int, border: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(7).toFloat()
        setStroke(dp(1), border)
    }

    // Rounds dp to pixels: 148 dp at density 1.5 is 222 + 0.5 = 222.5, truncated to 222.
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    // The horizontal scroller for the header and each row, driven only through scrollOffset. It
    // isn't focusable, and it never scrolls a focused child into view, so focus moving between
    // cells can't shift the time axis.
    private inner class SyncScroll(context: Context) : HorizontalScrollView(context) {
        private var restoringOffset = false

        init {
            isFocusable = false
        }

        // In the non-compact layout, a relayout reapplies the owned offset.
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            if (!compact) restoreOwnedOffset()
        }

        override fun requestChildRectangleOnScreen(
            child: View,
            rectangle: Rect,
            immediate: Boolean,
        ) = false

        // A scroll this view didn't start (outside syncing or reflowing, different from
        // scrollOffset, and an actual move) is adopted in compact mode and undone otherwise.
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            if (!syncing && !reflowing && scrollOffset != l && l != oldl && isAttachedToWindow) {
                if (!acceptNativeTimeScroll(l)) restoreOwnedOffset()
            }
        }

        // The guard stops the scrollTo below from re-entering through onScrollChanged.
        private fun restoreOwnedOffset() {
            if (restoringOffset || scrollX == scrollOffset) return
            restoringOffset = true
            try {
                scrollTo(scrollOffset, 0)
            } finally {
                restoringOffset = false
            }
        }
    }

    // One list row: a channel name button plus a scrollable timeline of programme buttons. cells
    // holds (event, or null for a gap; start; end), clipped to the canvas. cellTitles keeps full
    // titles by cell key, because drawn text may be blanked when it doesn't fit. The shown fields
    // describe the last rebuild, so refresh can skip unchanged rows.
    inner class ChannelRow : LinearLayout(context) {
        private var channel: DesignChannel? = null
        private val name = button(channelName = true)
        private val scroll = SyncScroll(context)
        private val timeline = FrameLayout(context)
        private var cells: List<Triple<EpgEvent?, Instant, Instant>> = emptyList()
        private var cellTitles: Map<String, String> = emptyMap()
        var shownState: ChannelEpgState? = null
        private var shownViewport: EpgWindow? = null
        private var shownEventId: String? = null

        /**
         * Rows are sized by rowExtent, with the gap as bottom padding.
         */
        init {
            layoutParams = AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowExtent)
            setPadding(0, 0, 0, rowGap)
            name.maxLines = if (compact) 2 else 1
            addView(name, LayoutParams(nameWidth, LayoutParams.MATCH_PARENT).apply { marginEnd = dp(4) })
            scroll.isHorizontalScrollBarEnabled = false
            timeline.tag = "guide-row-time-canvas"
            scroll.addView(timeline, FrameLayout.LayoutParams(timelineWidth(), LayoutParams.MATCH_PARENT))
            addView(scroll, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            // Title insets depend on the scroller's width, so they are recomputed on each layout.
            scroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                updateTitleInsets()
            }
            // Name keys are handled only on down. In compact mode, left and right act directly;
            // otherwise all four directions go through the guide key handler.
            name.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> handleGuideKey(event)
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (compact) {
                            left()
                            true
                        } else handleGuideKey(event)
                    KeyEvent.KEYCODE_DPAD_RIGHT ->
                        if (compact) {
                            moveTime(1)
                            true
                        } else handleGuideKey(event)
                    else -> false
                }
            }
        }

        /**
         * Called for new and recycled rows. rowBinding is held while listeners and cells are
         * rebuilt, so focus events during binding don't rewrite the logical focus. The scroll
         * offset is synced after the row is laid out.
         */
        fun bind(value: DesignChannel) {
            val previous = channel?.id
            // A focused recycled row that now shows another channel would carry focus to the wrong
            // channel, so focus is parked on the guide and a restore is posted.
            if (previous != null && previous != value.id && hasFocus()) {
                nativeRestorePending = true
                nativeRestoreTicket += 1
                keepNativeFocus()
                postNativeRestore()
            }
            rowBinding = true
            // A different channel invalidates the cells and cached state, which forces refresh to
            // rebuild.
            if (previous != value.id) {
                cells = emptyList()
                shownState = null
            }
            channel = value
            resize()
            name.text = if (controller.isChannelLocked(value.id))
                "🔒 ${value.name}" else value.name
            name.tag = "channel:${value.id}"
            name.isActivated = value.id == controller.playingChannelId
            // In the non-compact layout, focus landing here is checked against the logical focus.
            // In compact mode, native focus is the source, so the logical focus moves to this
            // channel at the current anchor with no event.
            name.setOnFocusChangeListener { _, focused ->
                if (focused && !compact) reconcileNativeFocus()
                if (compact && focused && !rowBinding && !layingOutRows && !nativeRestorePending) {
                    recordCompactNativeFocus(
                        channelId = value.id,
                        anchor = logicalFocus.timeAnchor,
                        eventId = null,
                    )
                    synchronizeRowSelection()
                    controller.onGuideFocus(value.id, logicalFocus.timeAnchor, null)
                    choose(value.id)
                    onFocusedEvent(null)
                }
            }
            name.setOnClickListener { openChannelHistory(value.id) }
            // The long click is consumed only when a context callback exists.
            name.setOnLongClickListener {
                channelContext?.invoke(value.id)
                channelContext != null
            }
            bindChannel(previous, value.id, name)
            refresh()
            rowBinding = false
            scroll.post { syncScroll() }
        }

        /**
         * Applies a changed rowExtent to the row and its cells; cells are rowExtent minus the gap.
         */
        fun resize() {
            if (layoutParams.height != rowExtent) {
                layoutParams = AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowExtent)
            }
            name.maxLines = if (compact) 2 else 1
            val cellHeight = rowExtent - rowGap
            for (index in 0 until timeline.childCount) {
                (timeline.getChildAt(index) as? Button)?.let { cell ->
                    val lp = cell.layoutParams
                    if (lp.height != cellHeight) {
                        lp.height = cellHeight
                        cell.layoutParams = lp
                    }
                }
            }
        }

        fun channelId() = channel?.id

        /**
         * Moves the list selection to this row at its current top, so the list doesn't scroll when
         * native focus changed rows.
         */
        private fun synchronizeRowSelection() {
            val row = channel?.id?.let(channelIds::indexOf) ?: -1
            if (row >= 0 && list.selectedItemPosition != row) {
                list.setSelectionFromTop(row, top)
            }
        }

        /**
         * Focus on the name matches in compact mode or at channel level. Otherwise the focused
         * view's tag must equal the key of the cell covering the anchor.
         */
        fun matchesLogicalFocus(): Boolean {
            val focused = findFocus() ?: return false
            if (focused === name) return compact || isChannelLevel()
            if (!compact && isChannelLevel()) return false
            val focusedCell = cellAt(logicalFocus.timeAnchor) ?: return false
            return focused.tag == cellKey(focusedCell, channel?.id.orEmpty())
        }

        /**
         * Acts only for the row and anchor of the logical focus. At channel level the name takes
         * focus. Otherwise the row is refreshed so the target cell exists, and focus goes to the
         * button tagged with its key. If refreshing changed the generation, the request is
         * abandoned.
         */
        fun focusAt(anchor: Instant): Boolean {
            val channelId = channel?.id ?: return false
            val generation = navigationGeneration
            if (channelId != logicalFocus.channelId || anchor != logicalFocus.timeAnchor) return false
            if (!compact && isChannelLevel()) return name.requestFocus()
            refresh()
            if (generation != navigationGeneration || channelId != logicalFocus.channelId) return false
            val cell = cellAt(anchor) ?: return false
            return timeline.findViewWithTag<View>(cellKey(cell, channelId))?.requestFocus() == true
        }

        /**
         * Prefers the focused event's cell when it covers the anchor, otherwise any covering cell,
         * so overlapping programmes keep the selected one.
         */
        private fun cellAt(anchor: Instant): Triple<EpgEvent?, Instant, Instant>? {
            val selectedEventId = logicalFocus.eventId.takeIf { channel?.id == logicalFocus.channelId }
            return cells.firstOrNull { (event) ->
                event != null && selectedEventId != null && event.eventId == selectedEventId &&
                    event.startInstant <= anchor && anchor < event.endInstant
            } ?: cells.firstOrNull { (_, start, end) -> start <= anchor && anchor < end }
        }

        fun updateSelection() = updateHighlights()

        /**
         * The live cell is the one covering now on the playing channel, provided its event belongs
         * to that channel. Its button is activated and all others are cleared.
         */
        private fun updateHighlights() {
            val value = channel ?: return
            val liveActive = value.id == controller.playingChannelId
            name.isActivated = liveActive
            val liveKey = liveActive.takeIf { it }?.let { controller.epgNow }?.let { now ->
                cells.firstOrNull { (_, start, end) -> start <= now && now < end }?.first
                    ?.takeIf { it.channelId == value.id }?.let(EpgPresentation::eventKey)
            }
            for (index in 0 until timeline.childCount) {
                (timeline.getChildAt(index) as? Button)?.let {
                    it.isActivated = liveKey != null && it.tag == liveKey
                }
            }
        }

        fun syncScroll() {
            scroll.scrollTo(scrollOffset, 0)
            updateTitleInsets()
        }

        /**
         * Cells are sorted by left edge, and each gets insets from its position in the viewport
         * and from the later cells on the same line. A title that can't fit with its insets is
         * cleared, then restored from cellTitles once it fits again.
         */
        private fun updateTitleInsets() {
            if (scroll.width <= 0) return
            val sorted = (0 until timeline.childCount)
                .mapNotNull { timeline.getChildAt(it) as? Button }
                .sortedBy { (it.layoutParams as FrameLayout.LayoutParams).leftMargin }
            sorted.forEachIndexed { index, cell ->
                val layoutParams = cell.layoutParams as? FrameLayout.LayoutParams ?: return@forEachIndexed
                val nextBounds = sorted.drop(index + 1)
                    .mapNotNull {
                        val next = it.layoutParams as? FrameLayout.LayoutParams
                        next?.takeIf { candidate -> candidate.topMargin == layoutParams.topMargin }
                            ?.let { candidate ->
                                EpgTitleViewport.CellBounds(
                                    left = candidate.leftMargin,
                                    width = candidate.width,
                                )
                            }
                    }
                val insets = EpgTitleViewport.insets(
                    cellLeft = layoutParams.leftMargin,
                    cellWidth = layoutParams.width,
                    viewportLeft = scroll.scrollX,
                    viewportWidth = scroll.width,
                    startPadding = dp(10),
                    endPadding = dp(8),
                    occludingCells = nextBounds,
                )
                val fullText = cellTitles[cell.tag.toString()] ?: cell.text.toString()
                val visibleText = if (EpgTitleViewport.canDisplayTitle(
                        insets = insets,
                        cellWidth = layoutParams.width,
                        titleWidth = cell.paint.measureText(fullText),
                        ellipsisWidth = cell.paint.measureText("…"),
                    )
                ) fullText else ""
                if (cell.text.toString() != visibleText) cell.text = visibleText
                if (insets != null &&
                    (cell.paddingLeft != insets.left || cell.paddingRight != insets.right)
                ) {
                    cell.setPadding(insets.left, 0, insets.right, 0)
                }
            }
        }

        /**
         * Event cells use the event key, and gaps use the channel id with the start's epoch
         * second, so a gap's key changes when its start moves.
         */
        private fun cellKey(cell: Triple<EpgEvent?, Instant, Instant>, channelId: String): String =
            cell.first?.let(EpgPresentation::eventKey) ?: "time:$channelId:${cell.second.epochSecond}"

        /**
         * Locked channels use the locked label. Catch-up playback is offered only for one specific
         * service key, and only when the controller reports it available.
         */
        fun refreshCatchupIndicator() {
            val value = channel ?: return
            val displayName = if (controller.isChannelLocked(value.id)) {
                context.getString(R.string.player_locked_label, value.name)
            } else value.name
            CatchupIndicator.bind(
                label = name,
                channel = value,
                baseDescription = displayName,
                nowEpochSeconds = controller.epgNow.epochSecond,
                stalkerArchive = controller.state?.serviceKey == "diablo" &&
                        controller.catchupPlaybackAvailable,
            )
        }

        /**
         * Rebuilds the row's programme buttons for the current render window. If the state, window
         * and focused event are unchanged and the focus anchor is still covered, only the
         * highlights and now marker are updated.
         */
        fun refresh() {
            val value = channel ?: return
            // The guide's canvas; inside this row, a plain `window` would name a View member.
            val window = this@RealEpgGuideView.window
            refreshCatchupIndicator()
            name.isActivated = value.id == controller.playingChannelId
            val epgState = controller.epg(value.id)
            val renderWindow = renderWindow()
            val rowFocusAnchor = logicalFocus.takeIf { it.channelId == value.id }?.timeAnchor
            val rowFocusEventId = logicalFocus.eventId.takeIf { rowFocusAnchor != null }
            if (epgState == shownState && renderWindow == shownViewport &&
                rowFocusEventId == shownEventId && (
                    rowFocusAnchor == null || cells.any { (_, start, end) ->
                        start <= rowFocusAnchor && rowFocusAnchor < end
                    }
                )
            ) {
                updateHighlights()
                updateNowMarker(timeline)
                return
            }
            shownState = epgState
            shownViewport = renderWindow
            shownEventId = rowFocusEventId
            val focusedButton = timeline.findFocus() as? Button
            // The anchor to keep a button for: the logical focus anchor on this row, or else the
            // start of the cell whose button has native focus.
            val preservedAnchor = rowFocusAnchor ?: focusedButton?.tag?.toString()?.let { key ->
                cells.firstOrNull { cellKey(it, value.id) == key }?.second
            }
            val resolved = mutableListOf<Triple<EpgEvent?, Instant, Instant>>()
            val actualCells = EpgTimelineLayout.cells(epgState.events, rowFocusEventId)
            // Cells intersecting the render window. Up to 32 of them, plus the preserved cell, get
            // buttons, and the spans between them become gap cells.
            val visibleCells = actualCells.filter { it.start < renderWindow.end && it.end > renderWindow.start }
            val preservedCell = preservedAnchor?.let { anchor ->
                actualCells.firstOrNull {
                    rowFocusEventId != null && it.event.eventId == rowFocusEventId &&
                        it.event.startInstant <= anchor && anchor < it.event.endInstant
                } ?: actualCells.firstOrNull { it.start <= anchor && anchor < it.end }
            }
            val must = (visibleCells.take(32) + listOfNotNull(preservedCell)).toSet()
            resize()
            var cursor = renderWindow.start
            for (actual in visibleCells) {
                // Gaps before each cell are filled. The cursor only ever advances, so overlapping
                // events create no gaps.
                if (actual.start > cursor) refreshGaps(resolved, cursor, minOf(actual.start, renderWindow.end))
                if (actual in must) {
                    resolved.add(
                        Triple(
                            actual.event,
                            maxOf(actual.start, window.start),
                            minOf(actual.end, window.end),
                        ),
                    )
                }
                cursor = maxOf(cursor, minOf(actual.end, renderWindow.end))
            }
            if (cursor < renderWindow.end) refreshGaps(resolved, cursor, renderWindow.end)
            // The preserved cell may lie outside the render window but inside the canvas; it is
            // added so the focused button survives scrolling. If no event covers the anchor, a gap
            // cell starts there and ends at the next event start, the canvas end or 1,800 seconds
            // later, whichever comes first: an anchor of 20:10 with an event at 20:25 gives
            // 20:10–20:25.
            when {
                preservedCell != null &&
                    preservedCell.start < window.end &&
                    preservedCell.end > window.start -> {
                    if (resolved.none { it.first == preservedCell.event }) {
                        resolved.add(
                            Triple(
                                preservedCell.event,
                                maxOf(preservedCell.start, window.start),
                                minOf(preservedCell.end, window.end),
                            ),
                        )
                    }
                }
                preservedCell == null && preservedAnchor != null &&
                    preservedAnchor >= window.start && preservedAnchor < window.end -> {
                    if (resolved.none { (_, start, end) ->
                            start <= preservedAnchor && preservedAnchor < end
                        }
                    ) {
                        val nextStart = actualCells.firstOrNull { it.start > preservedAnchor }?.start
                            ?: window.end
                        resolved.add(
                            Triple(
                                null,
                                preservedAnchor,
                                minOf(nextStart, window.end, preservedAnchor.plusSeconds(1_800)),
                            ),
                        )
                    }
                }
            }
            cells = resolved.sortedBy { it.second }
            // Only the focused channel reports its cells: event intervals clipped to the render
            // window, plus the number of gap cells.
            if (value.id == logicalFocus.channelId) {
                val visibleGuideCells = cells
                    .filter { it.second < renderWindow.end && it.third > renderWindow.start }
                controller.onGuideCells(
                    channelId = value.id,
                    canvas = renderWindow,
                    intervals = visibleGuideCells
                        .filter { it.first != null }
                        .map { maxOf(it.second, renderWindow.start) to minOf(it.third, renderWindow.end) },
                    emptyCells = visibleGuideCells.count { it.first == null },
                )
            }
            // Titles for every cell, using a placeholder string for an empty event title and a
            // dash for gaps.
            cellTitles = cells.associate { cell ->
                val event = cell.first
                // Finished archived programmes are prefixed with a clock mark.
                val archived = if (event?.markArchive == true && event.endInstant <= controller.epgNow) "◷ " else ""
                val title = event?.title?.ifEmpty { context.getString(R.string.epg_title_unavailable) } ?: "—"
                cellKey(cell, value.id) to archived + title
            }
            // Key of the cell that should keep the focused button.
            val preserved = preservedAnchor?.let { anchor ->
                cellAt(anchor)?.let { cellKey(it, value.id) }
            }
            // Buttons are reused by key. The focused one is excluded here, so it can only be
            // reused for the preserved cell, which keeps native focus in place.
            val existing = (0 until timeline.childCount)
                .mapNotNull { timeline.getChildAt(it) as? Button }
                .filterNot { it === focusedButton }
                .associateBy { it.tag.toString() }
            timeline.layoutParams.width = timelineWidth()
            timeline.requestLayout()
            val seen = mutableListOf<Button>()
            for ((event, start, end) in cells) {
                // Cells that don't map to pixels in the canvas get no button.
                val geometry = EpgTimelineLayout.pixels(start, end, window, timelineWidth()) ?: continue
                val key = cellKey(Triple(event, start, end), value.id)
                val cell = if (key == preserved && focusedButton != null) focusedButton
                else existing[key] ?: button()
                cell.tag = key
                cell.text = cellTitles.getValue(key)
                cell.contentDescription = when (event) {
                    null -> "${value.name}, ${EpgPresentation.time(start)}"
                    else -> {
                        val range = "${EpgPresentation.time(event.startInstant)} — ${EpgPresentation.time(event.endInstant)}"
                        "${cell.text}, $range"
                    }
                }
                // In compact mode, focusing a cell moves the logical focus onto it. The anchor is
                // kept if it already lies inside the cell; otherwise the cell's start is used.
                cell.setOnFocusChangeListener { _, focused ->
                    if (focused && !compact) reconcileNativeFocus()
                    if (compact && focused && !rowBinding && !layingOutRows && !nativeRestorePending) {
                        val selected = logicalFocus
                        val anchor = selected.takeIf {
                            it.channelId == value.id && it.timeAnchor >= start && it.timeAnchor < end
                        }?.timeAnchor ?: start
                        recordCompactNativeFocus(
                            channelId = value.id,
                            anchor = anchor,
                            eventId = event?.eventId,
                        )
                        synchronizeRowSelection()
                        controller.onGuideFocus(value.id, anchor, event?.eventId)
                        choose(value.id)
                        onFocusedEvent(event)
                    }
                    updateTitleInsets()
                }
                // Touch mode is passed so that activateProgramme can tell a touch from a key
                // activation.
                cell.setOnClickListener { activateProgramme(value.id, event, cell.isInTouchMode) }
                cell.setOnLongClickListener {
                    channelContext?.invoke(value.id)
                    channelContext != null
                }
                // The four D-pad direction codes are consecutive, so this range covers exactly up,
                // down, left and right.
                cell.setOnKeyListener { _, keyCode, keyEvent ->
                    if (keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) handleGuideKey(keyEvent)
                    else false
                }
                val params = FrameLayout.LayoutParams(geometry.width, rowExtent - rowGap).apply {
                    leftMargin = geometry.left
                    rightMargin = dp(3)
                }
                if (cell.parent !== timeline) timeline.addView(cell, params) else cell.layoutParams = params
                seen += cell
            }
            // Removes from the end so the indices stay valid. The now marker isn't a Button, so it
            // is removed here too and re-added below.
            for (index in timeline.childCount - 1 downTo 0) {
                val child = timeline.getChildAt(index)
                if (seen.none { it === child }) timeline.removeViewAt(index)
            }
            // Right from the name goes to the first cell, or stays on the name if the row has no
            // cells.
            name.nextFocusRightId = seen.firstOrNull()?.id ?: name.id
            updateHighlights()
            addNowMarker(timeline)
            updateTitleInsets()
        }

        /**
         * Splits a gap into 1,800-second placeholder cells, stopping once the row holds 48 cells.
         * A gap from 10:10 to 11:50 gives 10:10–10:40, 10:40–11:10, 11:10–11:40 and 11:40–11:50.
         */
        private fun refreshGaps(
            resolved: MutableList<Triple<EpgEvent?, Instant, Instant>>,
            start: Instant,
            end: Instant,
        ) {
            var cursor = start
            while (cursor < end && resolved.size < 48) {
                val next = minOf(end, cursor.plusSeconds(1_800))
                resolved.add(Triple(null, cursor, next))
                cursor = next
            }
        }
    }

    // One queued time step, with the callback to run when a backward step hits the live edge.
    private data class TimeMove(
        val direction: Int,
        val onLiveEdge: () -> Unit,
    )
}
