/*
 * The media screen: the view of MediaScreenController's state, built in code. A row of section
 * buttons (choosing one calls chooseSection) and the live list/guide switch sit over a status line,
 * then the category column beside the body: the virtual channel list (VirtualChannelsAdapter) or the
 * programme guide (RealEpgGuideView, under a TvGuideHeader when not compact). The programme info
 * and the channel context menu are dialogs. update() follows the controller's state; the body is
 * rebuilt only when the category, mode or channel list changes, otherwise its rows are rebound.
 * Controls register under a key ("channel:<id>", "star:<id>", "category:<id>"), which is how focus
 * is put back after a change and after the player closes.
 */
package biz.alvavan.universalplayer.media.design

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgProgramAction
import biz.alvavan.universalplayer.media.live.CategoryBrowseScheduler
import biz.alvavan.universalplayer.media.live.CategoryBrowseTask
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import kotlin.jvm.internal.Ref

/**
 * Each update() compares cached keys (categoriesKey, bodyKey, rowsKey, programmeEvent) with the
 * controller's new state, so unchanged parts keep their views and only the changed part is rebuilt
 * or rebound. The controls map and channelKeys are shared with the list adapter, the guide and the
 * dialogs through register(). Focus travels through pendingFocus: the constructor, changed() and
 * the closing context menu set it, and bindFocus() later focuses the view under that key. While a
 * player is open, changed() saves a LiveListReturnPosition, and restoreReturnPosition applies it
 * once an update arrives with no player. Left keys in the TV guide go through GuideLeftHold, which
 * is cancelled on detach.
 */
internal class MediaDesignScreen(
    context: Context,
    val controller: MediaScreenController,
    val palette: MediaPalette,
    val compact: Boolean,
    private val myAccess: () -> Unit,
) : LinearLayout(context) {
    /**
     * Construction needs a controller state, because requireNotNull throws when it is null;
     * afterwards this holds the last non-null state that update() saw.
     */
    private var shownState: MediaDesignState = requireNotNull(controller.state)
    /** The controller's state, or the last one shown while the controller is closing. */
    val state: MediaDesignState get() = controller.state ?: shownState
    /**
     * In dp, converted with dp() for the category and account buttons.
     */
    val rowHeight = 56
    /**
     * Maps a key to its control view; register() fills it, and a key registered again keeps the
     * later view.
     */
    val controls = mutableMapOf<String, View>()
    /**
     * Holds the channel keys that the guide's bindChannel added to controls, so a body rebuild
     * removes exactly those keys and keeps the section and category buttons.
     */
    val channelKeys = mutableSetOf<String>()
    var virtualWrapGeneration = 0L
    /**
     * Incremented each time restoreReturnPosition hands a focus listener over; only this class can
     * change it.
     */
    var focusRestoreGeneration = 0L
        private set
    /**
     * Passed to programActions when the programme dialog builds its actions; true only for service
     * key "diablo" while catch-up playback is available.
     */
    val stalkerArchiveIndicator: Boolean
        get() = state.serviceKey == "diablo" && controller.catchupPlaybackAvailable

    private val sections = LinearLayout(context)
    private val status = text("", 14, palette.muted, false).apply { tag = "media-status" }
    private val categories = LinearLayout(context).apply { orientation = VERTICAL }
    private val content = FrameLayout(context)
    private var list: ListView? = null
    private var guide: RealEpgGuideView? = null
    private var header: TvGuideHeader? = null
    private var bodyKey: List<Any?>? = null
    private var rowsKey: List<Any?>? = null
    private var categoriesKey: List<Any?>? = null
    private var pendingFocus: String? = null
    private var returnPosition: LiveListReturnPosition? = null
    private var programme: EpgProgramInfoDialog? = null
    private var programmeEvent: EpgEvent? = null
    private var menu: LiveContextMenuDialog? = null
    /**
     * The scheduler posts the action on this view after delayMillis and returns a task that
     * removes that same Runnable, so leftHold.cancel() on detach can drop a pending hold.
     */
    private val leftHold = GuideLeftHold(
        CategoryBrowseScheduler { delayMillis, action ->
            val runnable = Runnable { action() }
            postDelayed(runnable, delayMillis)
            CategoryBrowseTask { removeCallbacks(runnable) }
        },
        LeftHoldPerformGuideShortLeft(this),
        LeftHoldPerformGuideLongLeft(this),
    )

    init {
        orientation = VERTICAL
        tag = "media-screen"
        setBackgroundColor(palette.background)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        addView(sections, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val body = LinearLayout(context)
        // The category column is 120 dp wide when compact and 220 dp otherwise, with 8 dp before
        // the body; bindCategories hides this ScrollView outside LIVE.
        body.addView(
            ScrollView(context).apply { addView(categories) },
            LayoutParams(dp(if (compact) 120 else 220), LayoutParams.MATCH_PARENT).apply { marginEnd = dp(8) },
        )
        body.addView(content, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        // Height 0 with weight 1 gives the body all the height left under the 48 dp section row
        // and the status line.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The selected channel is the first focus target; it waits in pendingFocus until
        // bindFocus() runs, because update() does not consume it.
        pendingFocus = state.channelId?.let { "channel:$it" }
        update()
    }

    /** Shows the controller's current state; MainActivity calls it on every change. */
    fun update() {
        // A null state means the controller is closing: nothing is rebound, and state keeps
        // answering from shownState.
        val state = controller.state ?: return
        shownState = state
        // The player stands over the screen while a channel plays.
        visibility = if (state.playerChannelId != null) INVISIBLE else VISIBLE
        bindSections(state)
        // First non-null wins: catalogue error, then parental notice, then auto-protection notice,
        // then the loading text, else an empty line.
        status.text = controller.catalogueError ?: controller.parentalNotice ?: controller.autoProtectionNotice
            ?: if (controller.loading) context.getString(R.string.media_loading) else ""
        bindCategories(state)
        bindBody(state)
        bindProgramme()
        restoreReturnPosition(state)
    }

    private fun bindSections(state: MediaDesignState) {
        val items = controller.menuItems()
        // The row holds one button per menu item plus the LiveMode buttons; it is rebuilt only
        // when the child count differs from items.size + 2. Otherwise only selection and
        // visibility are refreshed below.
        if (sections.childCount != items.size + 2) {
            sections.removeAllViews()
            items.forEach { section ->
                sections.addView(button("media-section:$section", sectionLabel(section)) { controller.chooseSection(section) })
            }
            for (mode in LiveMode.entries) {
                sections.addView(button("mode:$mode", context.getString(if (mode == LiveMode.LIST) R.string.media_list else R.string.media_guide)) {
                    controller.setLiveMode(mode)
                })
            }
        }
        items.forEach { controls["media-section:$it"]?.isSelected = it == state.section }
        LiveMode.entries.forEach {
            controls["mode:$it"]?.isSelected = it == state.liveMode
            // The list/guide switch shows only in the LIVE section.
            controls["mode:$it"]?.visibility = if (state.section == MediaSection.LIVE) VISIBLE else GONE
        }
    }

    private fun sectionLabel(section: MediaSection): String = context.getString(
        when (section) {
            MediaSection.LIVE -> R.string.media_live
            MediaSection.MOVIES -> R.string.media_movies
            MediaSection.SERIES -> R.string.media_series
            MediaSection.FAVORITES -> R.string.media_favorites
            MediaSection.SEARCH -> R.string.media_search
            MediaSection.ACCOUNT -> R.string.media_account
        },
    )

    private fun bindCategories(state: MediaDesignState) {
        val live = state.section == MediaSection.LIVE
        val categoryList = if (live) controller.catalogue.categories else emptyList()
        // The locked categories are part of the key, so locking or unlocking one redraws its 🔒
        // label. Outside LIVE the list is empty, so only a categoryId change rebuilds the column.
        val key = listOf(categoryList, state.categoryId, categoryList.filter { controller.isCategoryLocked(it.id) })
        if (key == categoriesKey) return
        categoriesKey = key
        (categories.parent as View).visibility = if (live) VISIBLE else GONE
        categories.removeAllViews()
        for (category in categoryList) {
            val name = if (controller.isCategoryLocked(category.id)) "🔒 ${category.name}" else category.name
            categories.addView(
                button("category:${category.id}", name) { controller.chooseCategory(category.id) }.apply {
                    isSelected = category.id == state.categoryId
                },
                LayoutParams(LayoutParams.MATCH_PARENT, dp(rowHeight)).apply { bottomMargin = dp(4) },
            )
        }
    }

    /** Rebuilds the list or guide when what it lists changes, and otherwise rebinds its rows. */
    private fun bindBody(state: MediaDesignState) {
        // Outside LIVE the channel list is empty, so channel changes cannot force a rebuild there.
        val channels = if (state.section == MediaSection.LIVE) controller.channels() else emptyList()
        // For example, switching LIST to GUIDE, or any change in the set or order of channel ids,
        // rebuilds the body. A favorite or selection change leaves the key equal and takes the
        // rebind path below.
        val key = listOf(state.section, state.liveMode, state.categoryId, channels.map { it.id })
        if (key != bodyKey) {
            bodyKey = key
            // Cleared so that the next update with the same body always notifies the adapter once.
            rowsKey = null
            content.removeAllViews()
            // Only the channel entries leave controls; section, mode, category and account keys
            // stay registered.
            channelKeys.forEach(controls::remove)
            channelKeys.clear()
            list = null
            guide = null
            header = null
            // Checked in order: ACCOUNT shows only the accesses button, other non-LIVE sections
            // stay empty, LIVE with no channels shows loading or empty text, LIST mode gets a
            // ListView, and anything else gets the guide.
            when {
                state.section == MediaSection.ACCOUNT -> content.addView(
                    button("account:accesses", context.getString(R.string.media_my_accesses)) { myAccess() },
                    FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(rowHeight)),
                )
                state.section != MediaSection.LIVE -> Unit
                channels.isEmpty() -> content.addView(
                    text(context.getString(if (controller.loading) R.string.media_loading else R.string.media_empty), 16, palette.muted, false),
                )
                state.liveMode == LiveMode.LIST -> content.addView(
                    ListView(context).also { view ->
                        view.tag = "channel-list"
                        view.divider = null
                        // Lets focus reach the controls inside each row instead of stopping on the
                        // row.
                        view.itemsCanFocus = true
                        view.adapter = VirtualChannelsAdapter(channels, this, view)
                        list = view
                    },
                )
                else -> content.addView(guideView(), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            // A freshly built body binds its own rows, so the rebind step is skipped this time.
            return
        }
        // Rows are rebound when the selected channel, the favorites or the locked ids among the
        // current channels change.
        val rows = listOf(state.channelId, state.favorites, channels.filter { controller.isChannelLocked(it.id) }.map { it.id })
        if (rows != rowsKey) {
            rowsKey = rows
            (list?.adapter as? VirtualChannelsAdapter)?.notifyDataSetChanged()
        }
        // The guide is refreshed on every update, even when rowsKey is unchanged.
        guide?.refresh()
        // A non-focus call keeps headerEvent, so the header shows the latest selected channel and
        // EPG status next to the last focused programme.
        bindHeader(null, false)
    }

    /** The compact guide, or the TV guide under its header. */
    private fun guideView(): View {
        // Compact mode uses the GuideGrid* helpers and a plain lambda for play; the TV layout uses
        // the TvGuideGrid* helpers. In bindChannel, a row view that moves to another channel drops
        // its old key only if that key still points at this view.
        val view = RealEpgGuideView(
            context, controller, palette, compact,
            select = if (compact) GuideGridSelect(this) else TvGuideGridSelect(this),
            play = if (compact) ({ id -> activateGuideChannel(id) }) else TvGuideGridActivateGuideChannel(this),
            openProgramme = if (compact) GuideGridSelectProgramme(this) else TvGuideGridSelectProgramme(this),
            left = { controls["category:${state.categoryId}"]?.requestFocus() },
            bindChannel = { previous, channelId, view ->
                previous?.let { if (controls["channel:$it"] === view) controls.remove("channel:$it") }
                register("channel:$channelId", view)
                channelKeys.add("channel:$channelId")
            },
            onFocusedEvent = { event -> bindHeader(event, true) },
            channelContext = if (compact) GuideGridShowChannelContext(this) else TvGuideGridShowChannelContext(this),
        )
        guide = view
        // Posted so the first channel is focused after the view is attached; this is skipped in
        // touch mode or if the view was detached in the meantime.
        view.post { if (isAttachedToWindow && !isInTouchMode) view.focusInitialChannel() }
        // The compact guide has no header, so header stays null and bindHeader does nothing.
        if (compact) return view
        return LinearLayout(context).apply {
            orientation = VERTICAL
            header = TvGuideHeader(context, palette).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, dp(150))) }
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /**
     * The programme that the guide last reported as focused; only a focus callback replaces it.
     */
    private var headerEvent: EpgEvent? = null

    private fun bindHeader(event: EpgEvent?, focused: Boolean) {
        val header = header ?: return
        if (focused) headerEvent = event
        val channel = controller.selectedChannel()
        // The header always shows the controller's selected channel, not the channel that owns
        // headerEvent.
        header.bind(channel, headerEvent, controller.epg(channel?.id.orEmpty()).status, controller.epgNow)
    }

    /** Shows the programme the controller selected, and closes it once the selection is gone. */
    private fun bindProgramme() {
        val event = controller.selectedEpgEvent
        // Compared with EpgEvent's equals, so the same selection does not reopen the dialog.
        if (event == programmeEvent) return
        programmeEvent = event
        programme?.dismiss()
        programme = null
        // If the event's channel is not in the current channel list, no dialog opens, and it will
        // not retry until the selection changes, because programmeEvent is already recorded.
        val channel = event?.let { e -> controller.channels().firstOrNull { it.id == e.channelId } } ?: return
        programme = EpgProgramInfoDialog(
            context, channel.name, event, palette,
            actions = { channel.programActions(event, controller.epgNow, controller.catchupPlaybackAvailable, stalkerArchiveIndicator) },
            play = { action ->
                controller.playEpgProgram(
                    event,
                    when (action) {
                        // Each dialog action maps to a playback mode: watch live to LIVE, from
                        // start to START_OVER, replay to ARCHIVE.
                        EpgProgramAction.WATCH_LIVE -> TvPlaybackMode.LIVE
                        EpgProgramAction.WATCH_FROM_START -> TvPlaybackMode.START_OVER
                        EpgProgramAction.WATCH_REPLAY -> TvPlaybackMode.ARCHIVE
                    },
                )
            },
            close = { controller.closeEpgInfo() },
        ).also { it.show() }
    }

    /** Back from the player: the list scrolls to where it was and the played row takes focus. */
    private fun restoreReturnPosition(state: MediaDesignState) {
        val saved = returnPosition ?: return
        val list = list ?: return
        // A zap moves the row to put back to the channel that played last.
        if (state.playerChannelId != null) {
            // The position stays saved until an update arrives with no playerChannelId.
            state.channelId?.let { returnPosition = saved.copy(channelId = it) }
            return
        }
        // Cleared before resolving, so a position that no longer resolves is dropped rather than
        // retried.
        returnPosition = null
        val ids = controller.channels().map { it.id }
        val resolved = saved.resolve(state, ids) ?: return
        // Puts the saved first row at the saved pixel offset from the list's top.
        list.setSelectionFromTop(resolved.firstVisibleIndex, resolved.top)
        // Focus is handed to the listener on the next pre-draw pass, after the list has laid out
        // rows at the restored position. It receives the incremented generation, the
        // access/service/category triple and a new mutable flag.
        list.viewTreeObserver.addOnPreDrawListener(
            RestorePlayerReturnFocusListener(
                list, this, ++focusRestoreGeneration, Triple(state.accessId, state.serviceKey, state.categoryId),
                resolved, Ref.BooleanRef(),
            ),
        )
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 1.33 gives 6.65 + 0.5 = 7.15, truncated to 7.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun text(value: String, sp: Int, color: Int, bold: Boolean): TextView = TextView(context).apply {
        text = value
        textSize = sp.toFloat()
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    fun shape(fill: Int, radiusDp: Int, stroke: Int): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        setStroke(dp(1), stroke)
    }

    /**
     * StateListDrawable takes the first matching state, so a focused and selected button gets the
     * focused look; the empty state set is the fallback and has to stay last.
     */
    fun focusBackground(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(palette.selection, 8, palette.accent))
        addState(intArrayOf(android.R.attr.state_selected), shape(palette.surfaceRaised, 8, palette.accent))
        addState(IntArray(0), shape(palette.surface, 8, palette.border))
    }

    /**
     * Removing the tint list and the state-list animator leaves the custom focus drawable as the
     * button's only background effect.
     */
    private fun button(key: String, label: String, click: () -> Unit): Button = Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(palette.text)
        background = focusBackground()
        backgroundTintList = null
        stateListAnimator = null
        setOnClickListener { click() }
        register(key, this)
    }

    fun register(key: String, view: View) {
        controls[key] = view
        // The tag copies the key, which is how contextKey later recovers a channel id from a
        // focused view.
        view.tag = key
    }

    fun select(channelId: String) {
        // Asks the controller only when the channel is not already selected.
        if (controller.state?.channelId != channelId) controller.selectChannel(channelId)
    }

    /** After a row's action: the list is rebound and focus goes back to the control under focusKey. */
    fun changed(focusKey: String) {
        val state = controller.state
        val list = list
        // Only while a player is open: the list's scroll place is saved for when the player
        // closes.
        if (state?.playerChannelId != null && list != null && state.channelId != null) {
            val ids = controller.channels().map { it.id }
            // Clamped into the id range, for example firstVisiblePosition 5 with 3 ids gives 2;
            // with no ids it is 0.
            val first = list.firstVisiblePosition.coerceIn(0, (ids.size - 1).coerceAtLeast(0))
            returnPosition = LiveListReturnPosition(
                state.accessId, state.serviceKey, state.categoryId, state.channelId,
                ids.indexOf(state.channelId), ids.getOrElse(first) { "" }, first, list.getChildAt(0)?.top ?: 0,
            )
        }
        pendingFocus = focusKey
        // update() runs first so that a rebuilt body has registered the control for focusKey
        // before bindFocus looks it up.
        update()
        bindFocus()
    }

    /** Puts focus on the pending key once its control is registered. */
    fun bindFocus() {
        // If the key is not registered yet, pendingFocus is kept for a later bindFocus.
        val view = controls[pendingFocus ?: return] ?: return
        pendingFocus = null
        // Posted, and skipped if the view has been detached by then.
        view.post { if (view.isAttachedToWindow) view.requestFocus() }
    }

    /** The menu key opens the channel's context menu. */
    fun contextKey(view: View, event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_MENU) return false
        // A tag without the prefix passes through unchanged, for example "category:3", and
        // showChannelContext then finds no channel with that id and returns.
        val channelId = (view.tag as? String)?.removePrefix("channel:") ?: return false
        // Both the down and the up events are consumed, but the menu opens only on an up that was
        // not cancelled.
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) showChannelContext(channelId)
        return true
    }

    /** Favorite, and with parental control the channel and category locks (the controller asks for the PIN). */
    fun showChannelContext(channelId: String) {
        // An id that is not in the current channel list opens no menu.
        val channel = controller.channels().firstOrNull { it.id == channelId } ?: return
        val favorite = channelId in state.favorites
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            context.getString(if (favorite) R.string.media_favorite_remove else R.string.media_favorite_add) to {
                controller.toggleFavorite(channelId)
                // The explicit Unit makes the lambda match the list's () -> Unit, whatever
                // toggleFavorite returns.
                Unit
            },
        )
        // The lock entries appear only with parental control, and their labels follow the current
        // lock state.
        if (controller.parentalAvailable) {
            actions += context.getString(
                if (controller.isChannelLocked(channelId)) R.string.player_context_unlock_channel else R.string.player_context_lock_channel,
            ) to { controller.requestToggleChannelLock(channelId) }
            actions += context.getString(
                if (controller.isCategoryLocked(channel.categoryId)) R.string.player_context_unlock_category else R.string.player_context_lock_category,
            ) to { controller.requestToggleCategoryLock(channel.categoryId) }
        }
        // A menu that is already open is closed first, so at most one is shown.
        menu?.dismiss()
        menu = LiveContextMenuDialog(context, channel.name, palette, actions, guide?.contextOpeningGesture()) {
            menu = null
            // Closing the menu sends focus back to the channel's row.
            pendingFocus = "channel:$channelId"
            bindFocus()
        }.also { it.show() }
    }

    fun selectProgramme(event: EpgEvent) {
        controller.selectEpgEvent(event)
    }

    fun activateGuideChannel(channelId: String) {
        controller.activateGuideChannel(channelId)
    }

    /**
     * Runs when GuideLeftHold reports a short left press.
     */
    fun performGuideShortLeft() {
        guide?.performShortLeft()
    }

    /**
     * Runs when GuideLeftHold reports a held left key.
     */
    fun performGuideLongLeft() {
        guide?.focusChannelColumn()
    }

    // In the TV guide's programme grid, a tap of left steps back in time and a hold goes to the
    // channel column.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val guide = guide
        // Only the TV guide with focus inside the programme grid is intercepted; the hold is told
        // whether the categories are closed. Keys it does not consume take the normal dispatch.
        if (guide != null && !compact && guide.hasFocus() && !guide.isChannelLevel() &&
            leftHold.onKeyEvent(event, !controller.guideCategoriesOpen)
        ) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDetachedFromWindow() {
        // A pending hold would otherwise run on a detached view, and the open dialogs close with
        // the screen.
        leftHold.cancel()
        programme?.dismiss()
        menu?.dismiss()
        super.onDetachedFromWindow()
    }
}
