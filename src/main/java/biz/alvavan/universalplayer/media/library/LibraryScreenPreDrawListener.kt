/*
 * A one-shot pre-draw hook. It removes itself at once, then reports the category's grid as visible
 * only when the grid is attached, has children and has a category id.
 */
package biz.alvavan.universalplayer.media.library

import android.view.ViewTreeObserver
import android.widget.GridView

internal class LibraryScreenPreDrawListener(private val visibleGrid: GridView, private val categoryId: String?, private val screen: LibraryScreen) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (visibleGrid.viewTreeObserver.isAlive) visibleGrid.viewTreeObserver.removeOnPreDrawListener(this)
        if (visibleGrid.isAttachedToWindow && visibleGrid.childCount > 0 && categoryId != null) screen.controller.reportGridVisible(categoryId)
        return true
    }
}
