/*
 * Builds a horizontally scrolling row of four player option buttons (favorite, audio, subtitles,
 * lock) and keeps them in step with a PlayerToolbarState plus a tracks flag. Callers push new
 * values through update, which stores them and calls render. Render sets enablement, labels,
 * icons, lock visibility and a wrap-around D-pad focus chain over the usable buttons. Each button
 * runs its callback on click or through the shared DpadActivationKey, passes an initial DPAD_UP
 * press to the up callback and swallows DPAD_DOWN. Sizes come from PlayerToolbarDimensions, chosen
 * once from whether the device looks like a television.
 */
package biz.alvavan.universalplayer.media.player

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.design.DpadActivationKey

/** Lock/Favorite/Audio/Subtitles controls reachable with the D-pad. */
class PlayerOptionsToolbar(
    context: Context,
    favorite: () -> Unit,
    audio: () -> Unit,
    subtitles: () -> Unit,
    lock: () -> Unit,
    private val up: () -> Unit,
) : HorizontalScrollView(context) {
    /**
     * Counts as television if the UI mode says so, the leanback feature is present, or there is no
     * touchscreen, so a touchless box also gets the compact layout.
     */
    private val television = (resources.configuration.uiMode and
        Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    val dimensions = PlayerToolbarDimensions.forTelevision(television)

    private val row = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        orientation = LinearLayout.HORIZONTAL
    }
    private val favoriteButton = option("favorite", ToolbarIcon.STAR, R.string.player_option_favorite, favorite)
    private val audioButton = option("audio", ToolbarIcon.AUDIO, R.string.player_tracks_audio, audio)
    private val subtitlesButton = option("subtitles", ToolbarIcon.CAPTIONS, R.string.player_tracks_text, subtitles)
    private val lockButton = option("lock", ToolbarIcon.UNLOCKED, R.string.player_option_lock, lock)
    /**
     * List order is the on-screen order and the order render uses to build the focus chain and
     * pick the first focusable button.
     */
    private val buttons = listOf(favoriteButton, audioButton, subtitlesButton, lockButton)
    private var state = PlayerToolbarState()

    init {
        tag = "player-options"
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        setBackgroundColor(0xE51A1E24.toInt())
        setPadding(dp(8), dp(dimensions.panelPaddingDp), dp(8), dp(dimensions.panelPaddingDp))
        // The row fills the viewport, and each button has weight 1 with zero width, so the buttons
        // share the width equally.
        addView(row, FrameLayout.LayoutParams(-1, -1))
        buttons.forEach { button ->
            row.addView(button, LinearLayout.LayoutParams(0, -1, 1f).apply {
                marginStart = dp(dimensions.buttonGapDp)
                marginEnd = dp(dimensions.buttonGapDp)
            })
        }
        // The first render runs before update is ever called, so audio and subtitles start
        // disabled and the lock button starts hidden.
        render()
    }

    fun update(value: PlayerToolbarState, tracks: Boolean) {
        state = value
        tracksAvailable = tracks
        render()
    }

    /**
     * Returns false when no button is both visible and enabled, or when the focus request is
     * refused.
     */
    fun focusFirst(): Boolean = buttons.firstOrNull { it.visibility == View.VISIBLE && it.isEnabled }
        ?.requestFocus() == true

    fun firstActionId(): Int = buttons.firstOrNull { it.visibility == View.VISIBLE && it.isEnabled }?.id ?: NO_ID

    /**
     * Declared after init, so the first render reads the JVM default false, which matches this
     * initializer.
     */
    private var tracksAvailable = false

    private fun render() {
        favoriteButton.isEnabled = state.favoriteAvailable
        favoriteButton.setText(
            if (state.favorite) R.string.player_option_remove_favorite else R.string.player_option_favorite,
        )
        icon(favoriteButton, if (state.favorite) ToolbarIcon.STAR_FILLED else ToolbarIcon.STAR)
        audioButton.isEnabled = tracksAvailable
        subtitlesButton.isEnabled = tracksAvailable
        // A null liveLocked means the lock option does not apply; GONE also drops it from the
        // weighted row, so the remaining buttons widen.
        lockButton.visibility = if (state.liveLocked == null) View.GONE else View.VISIBLE
        lockButton.setText(
            if (state.liveLocked == true) R.string.player_option_unlock else R.string.player_option_lock,
        )
        icon(lockButton, if (state.liveLocked == true) ToolbarIcon.LOCKED else ToolbarIcon.UNLOCKED)
        // Disabled buttons are dimmed rather than hidden, and the accessibility description always
        // follows the current label.
        buttons.forEach { button ->
            button.alpha = if (button.isEnabled) 1f else 0.45f
            button.contentDescription = button.text
        }
        // Only visible, enabled buttons join the chain; if none qualify the loop body never runs,
        // so last and first are never called on an empty list.
        val visible = buttons.filter { it.visibility == View.VISIBLE && it.isEnabled }
        visible.forEachIndexed { index, button ->
            button.nextFocusLeftId = visible.getOrElse(index - 1) { visible.last() }.id
            button.nextFocusRightId = visible.getOrElse(index + 1) { visible.first() }.id
            // DPAD_DOWN keeps focus on the button itself.
            button.nextFocusDownId = button.id
        }
    }

    /**
     * Only the key listeners and focus callbacks read this, all at event time, so declaring it
     * after the buttons are built is fine.
     */
    private val activation = DpadActivationKey()

    private fun option(
        key: String,
        kind: ToolbarIcon,
        text: Int,
        action: () -> Unit,
    ): Button = Button(context).apply {
        // A generated id is needed because render links buttons through nextFocus ids.
        id = View.generateViewId()
        tag = "player-option:$key"
        setText(text)
        isAllCaps = false
        textSize = dimensions.textSp
        maxLines = 2
        includeFontPadding = false
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
        minimumWidth = 0
        minWidth = 0
        minimumHeight = 0
        minHeight = 0
        setPadding(dp(6), dp(dimensions.buttonPaddingDp), dp(6), dp(dimensions.buttonPaddingDp))
        compoundDrawablePadding = dp(dimensions.iconGapDp)
        backgroundTintList = null
        stateListAnimator = null
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(0xFF33485F.toInt(), true))
            addState(intArrayOf(android.R.attr.state_pressed), shape(0xFF33485F.toInt(), true))
            addState(intArrayOf(), shape(0xFF272D35.toInt(), false))
        }
        icon(this, kind)
        setOnClickListener { action() }
        setOnKeyListener { _, keyCode, event ->
            when {
                // The activation helper sees every key event first, with performClick as the
                // action; a true result consumes the event before the arrow handling.
                activation.onKeyEvent(event) { performClick() } -> true
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    // Only the first press calls up; repeats and the key release are still
                    // consumed, so holding the key fires once.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) up()
                    true
                }
                // DPAD_DOWN is consumed outright, and render also points nextFocusDown at the
                // button itself.
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }
        // Cancel a pending activation once the button loses focus.
        setOnFocusChangeListener { _, focused -> if (!focused) activation.cancel() }
    }

    /**
     * The icon sits above the label; its bounds are set explicitly because setCompoundDrawables
     * does not size the drawable.
     */
    private fun icon(button: Button, icon: ToolbarIcon) {
        val drawable = ToolbarDrawable(icon)
        drawable.setBounds(0, 0, dp(dimensions.iconDp), dp(dimensions.iconDp))
        button.setCompoundDrawables(null, drawable, null, null)
    }

    /**
     * Focused and pressed backgrounds add a 2dp light stroke, and every state has 10dp rounded
     * corners.
     */
    private fun shape(colour: Int, focused: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(colour)
        cornerRadius = dp(10).toFloat()
        if (focused) setStroke(dp(2), 0xFFA8D4FF.toInt())
    }

    // Cancel a pending activation when the window loses focus.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) activation.cancel()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3dp gives 4.5 +
     * 0.5 = 5 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
