/*
 * A pre-draw listener whose onPreDraw always returns true, so drawing always proceeds.
 */
package biz.alvavan.universalplayer.media.design

import android.view.View
import android.view.ViewTreeObserver

internal class GuideRenderProbe(
    guide: View,
    state: () -> String
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        return true
    }
}
