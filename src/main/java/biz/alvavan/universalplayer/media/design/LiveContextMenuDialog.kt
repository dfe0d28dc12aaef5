/*
 * Builds a modal dialog showing a title and one focusable button for each action, plus a trailing
 * back button, all coloured from MediaPalette. Clicking any button dismisses the dialog and then
 * runs its action. Dismissal cancels the activation helper and calls closed. Key events go to
 * DpadActivationKey first; if it consumes one, it may click the currently focused button. Losing
 * window focus also cancels the helper. When the dialog is shown, the window is made transparent
 * and its width capped, and focus moves to the first button if the dialog is not in touch mode.
 */
package biz.alvavan.universalplayer.media.design

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import biz.alvavan.universalplayer.R

internal class LiveContextMenuDialog(
    context: Context,
    title: String,
    palette: MediaPalette,
    actions: List<Pair<String, () -> Unit>>,
    openingGesture: DpadActivationKey.Gesture? = null,
    closed: () -> Unit,
) : Dialog(context) {
    /**
     * dispatchKeyEvent, onWindowFocusChanged and the dismiss listener all use this helper. It is
     * built with the gesture that opened the menu, if there was one.
     */
    private val activation = DpadActivationKey(openingGesture = openingGesture)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            tag = "live-context-menu"
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(16), context.dp(20), context.dp(16))
            setBackgroundColor(palette.surfaceRaised)
        }
        root.addView(
            TextView(context).apply {
                text = title
                textSize = 20f
                setTextColor(palette.text)
                setPadding(0, 0, 0, context.dp(16))
                maxLines = 2
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The back entry's action is empty, so choosing it only dismisses the dialog.
        val allActions = actions + (context.getString(R.string.media_back) to {})
        val buttons = mutableListOf<Button>()
        allActions.forEachIndexed { index, (label, action) ->
            val button = Button(context).apply {
                // Tags use the index in allActions, so the back button is tagged with
                // actions.size.
                tag = "live-context-action:$index"
                text = label
                isAllCaps = false
                textSize = 16f
                setTextColor(palette.text)
                maxLines = 2
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(context.dp(16), 0, context.dp(16), 0)
                // Clearing the tint and the state animator lets the StateListDrawable below show
                // its colours unchanged.
                backgroundTintList = null
                stateListAnimator = null
                background = StateListDrawable().apply {
                    // StateListDrawable uses the first state that matches, so the focused state
                    // must be added before the empty catch-all state.
                    addState(intArrayOf(android.R.attr.state_focused), shape(palette, context, true))
                    addState(IntArray(0), shape(palette, context, false))
                }
                setOnClickListener {
                    dismiss()
                    action()
                }
            }
            root.addView(
                button,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dp(60),
                ).apply {
                    bottomMargin = context.dp(6)
                },
            )
            buttons += button
        }

        setContentView(root)
        setOnDismissListener {
            activation.cancel()
            closed()
        }
        setOnShowListener {
            // Example: at 1080 px wide and density 2, 520 dp is 1040 px and 90% is 972 px, so the
            // width is 972.
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    minOf(
                        context.dp(520),
                        (context.resources.displayMetrics.widthPixels * 0.90f).toInt(),
                    ),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            // In touch mode, no button is given focus.
            if (!root.isInTouchMode) buttons.firstOrNull()?.requestFocus()
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. Example: 3 dp at density 1.5 is 4.5 + 0.5, which
     * gives 5.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun shape(palette: MediaPalette, context: Context, selected: Boolean): GradientDrawable =
        GradientDrawable().apply {
            setColor(if (selected) palette.selection else palette.surface)
            cornerRadius = context.dp(8).toFloat()
            setStroke(
                context.dp(if (selected) 3 else 1),
                if (selected) palette.accent else palette.border,
            )
        }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Focus is read before the event is handled, so the callback clicks the button that was
        // focused when the key arrived. If the focus is not a Button, nothing is clicked, but the
        // helper can still consume the key.
        val button = currentFocus as? Button
        if (activation.onKeyEvent(event) { button?.performClick() }) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The helper is cancelled whenever window focus is lost, before the event is passed to the
        // superclass.
        if (!hasFocus) activation.cancel()
        super.onWindowFocusChanged(hasFocus)
    }
}
