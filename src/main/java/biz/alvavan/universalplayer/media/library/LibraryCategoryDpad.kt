/*
 * Moves a ListView selection toward a target row when the D-pad up or down key is pressed. If the
 * target is the row next to the current one, the ListView handles the key itself. Otherwise the
 * selection jumps straight to the clamped target.
 */
package biz.alvavan.universalplayer.media.library

import android.view.KeyEvent
import android.widget.ListView

object LibraryCategoryDpad {
    fun move(view: ListView, target: Int, count: Int, event: KeyEvent): Int {
        if (count <= 0) return -1
        // An empty list returns -1, and the target is clamped, so a target of 7 with a count of 5
        // selects row 4.
        val bounded = target.coerceIn(0, count - 1)
        val current = view.selectedItemPosition
        val predicted = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> current - 1
            KeyEvent.KEYCODE_DPAD_DOWN -> current + 1
            else -> return current
        }
        // When the target is the adjacent row, let the ListView handle the key itself.
        if (current in 0..<count && bounded == predicted && view.onKeyDown(event.keyCode, event)) {
            // Keep the previous position if the new selection is out of range.
            return view.selectedItemPosition.takeIf { it in 0..<count } ?: current
        }
        if (bounded != current) view.setSelection(bounded)
        return bounded
    }
}
