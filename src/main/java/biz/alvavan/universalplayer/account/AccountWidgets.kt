/*
 * Builds the account screens' labels, buttons and text fields in code, styled from a SkinPalette.
 * All sizes go through dp. Buttons and fields share a rounded surface background whose border
 * becomes thicker and takes the primary color while focused.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import biz.alvavan.universalplayer.design.SkinPalette

class AccountWidgets(
    private val context: Context,
    private val skin: SkinPalette,
) {
    /**
     * Adding 0.5 rounds to the nearest pixel; at density 2.625, dp(12) is 31.5 plus 0.5, which
     * truncates to 32.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun background(focused: Boolean = false): GradientDrawable = GradientDrawable().apply {
        setColor(skin.surface)
        cornerRadius = dp(12).toFloat()
        setStroke(dp(if (focused) 3 else 1), if (focused) skin.primary else skin.border)
    }

    /**
     * StateListDrawable uses the first matching state, so the focused entry must come first; the
     * empty state array matches every view as the fallback.
     */
    fun interactive(): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), background(true))
        addState(IntArray(0), background())
    }

    fun label(text: String, size: Int = 16): TextView = TextView(context).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(skin.text)
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    fun button(resource: Int, action: () -> Unit): Button = Button(context).apply {
        id = View.generateViewId()
        setText(resource)
        textSize = 14f
        isAllCaps = false
        setTextColor(skin.text)
        background = interactive()
        // Clearing the tint keeps the theme's button tint from recoloring the custom background.
        backgroundTintList = null
        minHeight = dp(50)
        setOnClickListener { action() }
    }

    fun input(type: Int, max: Int): EditText = EditText(context).apply {
        id = View.generateViewId()
        inputType = type
        setTextColor(skin.text)
        setHintTextColor(skin.muted)
        background = interactive()
        setPadding(dp(14), dp(10), dp(14), dp(10))
        filters = arrayOf(InputFilter.LengthFilter(max))
        // Typed text is not restored from saved view state and is excluded from autofill.
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // A tap explicitly focuses the field and asks the input method to show the soft keyboard.
        setOnClickListener {
            requestFocus()
            val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
