/*
 * A ListView that raises the owner's layingOutRows flag while rows are laid out, even if layout
 * throws. If the owner had focus beforehand, still has it, and the guide categories were closed,
 * it asks the owner to restore focus.
 */
package biz.alvavan.universalplayer.media.design

import android.content.Context
import android.widget.ListView

internal class GuideChannelList(
    context: Context,
    private val owner: RealEpgGuideView,
) : ListView(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val keepFocus = owner.hasFocus() && !owner.controller.guideCategoriesOpen
        owner.layingOutRows = true
        try {
            super.onLayout(changed, l, t, r, b)
        } finally {
            owner.layingOutRows = false
        }
        if (keepFocus && owner.hasFocus()) owner.restoreNativeFocus()
    }
}
