/*
 * Builds a modal dialog for one programme guide event: channel name, title, start and end times, a
 * scrolling description, and a panel of action buttons plus a back button. The `actions` lambda is
 * read again every second while the dialog shows, and the buttons are rebuilt only when the
 * distinct list changes. Choosing an action calls `play`, and a true result dismisses the dialog.
 * The back button, cancel and key-driven back all go through `closeOnce`, so `close` runs at most
 * once. Keys on focused buttons go to `activationKey` before normal dispatch.
 */
package biz.alvavan.universalplayer.media.design

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgProgramAction
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class EpgProgramInfoDialog(
    context: Context,
    channelName: String,
    event: EpgEvent,
    private val palette: MediaPalette,
    private val actions: () -> List<EpgProgramAction> = { emptyList() },
    private val play: (EpgProgramAction) -> Boolean = { false },
    private val close: () -> Unit
) : Dialog(context) {
    // Masks `uiMode` down to its type bits and is true only for the television type. This flag
    // picks the padding, text sizes, panel orientation and window fractions throughout the dialog.
    private val television = context.resources.configuration.uiMode and
        Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    // Set once by `closeOnce`, so later back presses or cancels do not call `close` again.
    private var closeRequested = false
    // Insertion order matches the order of the wanted list, which lets `refreshActions` compare
    // `keys.toList()` directly and build the focus chain in panel order.
    private val actionButtons = linkedMapOf<EpgProgramAction, Button>()
    private lateinit var actionPanel: LinearLayout
    private lateinit var backButton: Button
    private val activationKey = DpadActivationKey()
    private val clock = Handler(Looper.getMainLooper())
    // Reschedules itself every second only while the dialog is showing. If it runs after the
    // dialog is hidden, it stops there, and `dismiss` also removes any pending run.
    private val clockTick = object : Runnable {
        override fun run() {
            if (!isShowing) return
            refreshActions()
            clock.postDelayed(this, 1_000L)
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val content = LinearLayout(context).apply {
            tag = "epg-program-info"
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(if (television) 24 else 12),
                dp(if (television) 20 else 8),
                dp(if (television) 24 else 12),
                dp(if (television) 20 else 8)
            )
            setBackgroundColor(palette.surfaceRaised)
        }
        val summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        summary.addView(label(context, channelName, 15f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        summary.addView(label(
            context,
            event.title.ifEmpty { context.getString(R.string.epg_title_unavailable) },
            if (television) 22f else 18f,
            bold = true
        ).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        // Uses the first configured locale and the system time zone, so the range reads as
        // weekday, day, month and 24-hour time in local time.
        val formatter = DateTimeFormatter.ofPattern(
            "EEE d MMM HH:mm",
            context.resources.configuration.locales[0]
        ).withZone(ZoneId.systemDefault())
        summary.addView(label(
            context,
            "${formatter.format(event.startInstant)} — ${formatter.format(event.endInstant)}",
            14f
        ).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        content.addView(
            summary,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Outside TV mode the summary keeps 40% of the inner content height.
        if (!television) content.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val summaryHeight = ((bottom - top - content.paddingTop - content.paddingBottom) * 0.40f).toInt()
            // The height is written only when it is positive and differs from the current value.
            // Without this check, every write would request another layout and call this listener
            // again. For example, a 640 px content height with 8+8 px padding gives (624 × 0.40) =
            // 249 px.
            if (summaryHeight > 0 && summary.layoutParams.height != summaryHeight) {
                summary.layoutParams = summary.layoutParams.apply { height = summaryHeight }
            }
        }
        // The scroll view has height 0 and weight 1, so it takes whatever space the summary and
        // the controls leave.
        val scroll = ScrollView(context).apply {
            tag = "epg-program-description"
            addView(label(context, event.description, 15f))
            isFillViewport = false
        }
        content.addView(
            scroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        val controls = LinearLayout(context).apply {
            orientation = if (television) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        actionPanel = controls
        content.addView(
            actionPanel,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // The back button is created once. Outside TV mode it sits in `actionPanel` as the last
        // slot, and `refreshActions` re-appends it after every rebuild because `removeAllViews`
        // drops it too.
        val back = button(R.string.media_back, "epg-program-back") { closeOnce() }
        if (!television) compactAction(back)
        backButton = back
        if (television) {
            content.addView(
                backButton,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
            )
        } else {
            actionPanel.addView(backButton, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        setContentView(content)
        // System back or a touch outside the dialog takes the same single close path as the back
        // button.
        setOnCancelListener { closeOnce() }
        // Actions are built before focus is requested at the end of this listener, so the first
        // action button can receive focus.
        setOnShowListener {
            refreshActions()
            clock.postDelayed(clockTick, 1_000L)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val available = availableBounds()
            if (!television) {
                // Sets the first summary height to 40% of the usable screen height, before the
                // layout listener applies 40% of the inner content height.
                val targetHeight = (available.height() * 0.40f).toInt()
                summary.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    targetHeight
                )
                // The summary holds exactly three TextViews: channel, title, then times. Weights
                // 1, 1.4 and 1 split its height, so 400 px gives about 118, 165 and 118 px. Text
                // auto-sizes between 10 sp and a maximum of 14, 18 or 14 sp, in 1 sp steps.
                for (index in 0 until summary.childCount) {
                    val text = summary.getChildAt(index) as TextView
                    text.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        when (index) { 0 -> 1f; 1 -> 1.4f; else -> 1f }
                    )
                    text.setAutoSizeTextTypeUniformWithConfiguration(
                        10,
                        when (index) { 0 -> 14; 1 -> 18; else -> 14 },
                        1,
                        TypedValue.COMPLEX_UNIT_SP
                    )
                }
            }
            // On TV the window takes 78% by 80% of the usable area, so 1920×1080 gives 1497×864.
            // Elsewhere it takes 96% by 94%.
            window?.setLayout(
                (available.width() * if (television) 0.78f else 0.96f).toInt(),
                (available.height() * if (television) 0.80f else 0.94f).toInt()
            )
            window?.setGravity(Gravity.CENTER)
            // Focus is requested only in non-touch mode (D-pad use). It goes to the first action,
            // or to back when there are no actions.
            if (!back.isInTouchMode) (actionButtons.values.firstOrNull() ?: back).requestFocus()
        }
    }

    // Adding 0.5 before truncating rounds to the nearest pixel. For example, 48 at density 2.625
    // gives 126.5, which becomes 126.
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // The generated id is what the `nextFocus*Id` links in `refreshActions` point to.
    private fun button(text: Int, tag: String, action: () -> Unit): Button =
        Button(context).apply {
        id = View.generateViewId()
        this.tag = tag
        setText(text)
        isAllCaps = false
        setTextColor(palette.text)
        textSize = 14f
        backgroundTintList = null
        background = StateListDrawable().apply {
            // The focused state is added before the empty catch-all because a StateListDrawable
            // uses the first state that matches.
            addState(intArrayOf(android.R.attr.state_focused), buttonShape(true))
            addState(intArrayOf(), buttonShape(false))
        }
        setOnClickListener { action() }
    }

    private fun buttonShape(focused: Boolean): GradientDrawable =
        GradientDrawable().apply {
            setColor(palette.selection)
            cornerRadius = dp(8).toFloat()
            setStroke(dp(if (focused) 3 else 1), if (focused) palette.accent else palette.border)
        }

    // The action is checked against a fresh `actions()` result. If it has vanished since its
    // button was built, the panel is rebuilt instead of playing. A false result from `play` leaves
    // the dialog open.
    private fun activate(action: EpgProgramAction) {
        if (action !in actions()) {
            refreshActions()
            return
        }
        if (play(action)) {
            activationKey.cancel()
            dismiss()
        }
    }

    // `distinct` drops duplicate actions. When the list is unchanged, the method returns early and
    // keeps the existing buttons and their focus.
    fun refreshActions() {
        val wanted = actions().distinct()
        if (wanted == actionButtons.keys.toList()) return
        // Focus is recorded before `removeAllViews`, because removing the focused view loses that
        // information.
        val hadFocus = backButton.hasFocus() || actionButtons.values.any(Button::hasFocus)
        val focusedAction = actionButtons.entries.firstOrNull { it.value.hasFocus() }?.key
        // Any pending activation is cancelled because it may belong to a button that is about to
        // be removed.
        activationKey.cancel()
        actionPanel.removeAllViews()
        actionButtons.clear()
        wanted.forEach { action ->
            val label = when (action) {
                EpgProgramAction.WATCH_LIVE -> R.string.epg_watch_live
                EpgProgramAction.WATCH_FROM_START -> R.string.epg_watch_from_start
                EpgProgramAction.WATCH_REPLAY -> R.string.epg_watch_replay
            }
            val button = button(label, "epg-program-${action.name.lowercase()}") { activate(action) }
            if (!television) compactAction(button)
            actionButtons[action] = button
            actionPanel.addView(
                button,
                if (television) {
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
                } else LinearLayout.LayoutParams(0, dp(48), 1f)
            )
        }
        if (!television) {
            actionPanel.addView(backButton, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        // The chain stops at both ends: the first button's up link points to itself and the last
        // button's down link points to itself. Left and right copy up and down. For example, with
        // [live, back], live goes down to back, and back goes up to live.
        val focusOrder = actionButtons.values.toList() + backButton
        focusOrder.forEachIndexed { index, button ->
            button.nextFocusUpId = focusOrder[(index - 1).coerceAtLeast(0)].id
            button.nextFocusDownId = focusOrder[(index + 1).coerceAtMost(focusOrder.lastIndex)].id
            button.nextFocusLeftId = button.nextFocusUpId
            button.nextFocusRightId = button.nextFocusDownId
        }
        // Focus returns to the same action if it survived the rebuild, otherwise to back. It is
        // restored only if the panel held focus before.
        if (hadFocus) {
            (focusedAction?.let(actionButtons::get) ?: backButton).requestFocus()
        }
    }

    // Every exit runs through here, including `activate` and `closeOnce`, so the ticker and the
    // pending key state are always cleared first.
    override fun dismiss() {
        clock.removeCallbacks(clockTick)
        activationKey.cancel()
        super.dismiss()
    }

    // The flag is set before calling `close`, so a re-entrant cancel triggered by that callback
    // returns at once. `dismiss` runs only if the dialog is still showing.
    private fun closeOnce() {
        if (closeRequested) return
        closeRequested = true
        activationKey.cancel()
        close()
        if (isShowing) dismiss()
    }

    // With back focused, `activationKey` receives the event with `closeOnce` as its callback. With
    // an action focused, it receives `activate`. A consumed event stops here. Any other key-down
    // cancels a pending activation before normal dispatch.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (backButton.hasFocus() && activationKey.onKeyEvent(event, ::closeOnce)) return true
        actionButtons.entries.firstOrNull { it.value.hasFocus() }?.key?.let { action ->
            if (activationKey.onKeyEvent(event) { activate(action) }) return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) activationKey.cancel()
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Losing window focus cancels any pending activation.
        if (!hasFocus) activationKey.cancel()
        super.onWindowFocusChanged(hasFocus)
    }

    private fun label(context: Context, text: String, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(palette.text)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            // The bottom padding spaces the stacked labels: 12 dp on TV, 4 dp elsewhere.
            setPadding(0, 0, 0, dp(if (television) 12 else 4))
        }

    // Removing both minimum widths lets the equal-weight buttons share one row evenly. Labels wrap
    // to two lines and auto-size between 10 and 14 sp.
    private fun compactAction(button: Button): Button =
        button.apply {
            minWidth = 0
            minimumWidth = 0
            maxLines = 2
            setPadding(dp(4), 0, dp(4), 0)
            setAutoSizeTextTypeUniformWithConfiguration(
                10,
                14,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }

    // Walks the ContextWrapper chain until it finds an Activity, stopping when a base context is
    // null or is the same object.
    private fun availableBounds(): Rect {
        val activity = generateSequence(context) {
            (it as? ContextWrapper)?.baseContext?.takeIf { base -> base !== it }
        }.firstOrNull { it is Activity } as? Activity
        // On API 30 and above, the result is the window bounds minus the system bar and display
        // cutout insets, whether or not those bars are visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity != null) {
            val metrics = activity.windowManager.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            return Rect(metrics.bounds).apply {
                left += insets.left
                top += insets.top
                right -= insets.right
                bottom -= insets.bottom
            }
        }
        val visible = Rect().also {
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(it)
        }
        // An empty frame, such as when there is no Activity, falls back to the full display
        // metrics.
        if (!visible.isEmpty) return visible
        val metrics = context.resources.displayMetrics
        return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
}
