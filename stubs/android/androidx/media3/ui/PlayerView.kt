/*
 * Stand-in for androidx.media3.ui.PlayerView, AspectRatioFrameLayout and the ids of Media3's
 * controller layout (Media3, which no registry here serves). It draws nothing: the controller is
 * only a shown or hidden state, reported to the visibility listener and hidden again after the
 * show timeout. Like Media3's, it shows only with useController set and a player attached. Its
 * layout has none of the controller's child views, so lookups by those ids find nothing.
 */
package androidx.media3.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController = true
        set(value) {
            field = value
            if (!value) hideController()
        }
    var controllerAutoShow = true
    var controllerShowTimeoutMs = 5_000
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    private var controllerShown = false
    private var visibilityListener: ControllerVisibilityListener? = null
    private val hideTask = Runnable { hideController() }

    fun interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        visibilityListener = listener
    }

    fun showController() {
        if (!useController || player == null) return
        removeCallbacks(hideTask)
        if (controllerShowTimeoutMs > 0) postDelayed(hideTask, controllerShowTimeoutMs.toLong())
        if (controllerShown) return
        controllerShown = true
        visibilityListener?.onVisibilityChanged(View.VISIBLE)
    }

    fun hideController() {
        removeCallbacks(hideTask)
        if (!controllerShown) return
        controllerShown = false
        visibilityListener?.onVisibilityChanged(View.GONE)
    }

    fun setControllerAnimationEnabled(animationEnabled: Boolean) = Unit
    fun setShowBuffering(showBuffering: Int) = Unit
    fun setShowNextButton(showNextButton: Boolean) = Unit
    fun setShowPreviousButton(showPreviousButton: Boolean) = Unit
    fun setShowFastForwardButton(showFastForwardButton: Boolean) = Unit
    fun setShowRewindButton(showRewindButton: Boolean) = Unit
    fun setShowSubtitleButton(showSubtitleButton: Boolean) = Unit

    companion object {
        const val SHOW_BUFFERING_NEVER = 0
    }
}

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
}

object R {
    object id {
        const val exo_controller = 0x7e000001
        const val exo_settings = 0x7e000002
        const val exo_progress = 0x7e000003
        const val exo_play_pause = 0x7e000004
        const val exo_ffwd = 0x7e000005
        const val exo_rew = 0x7e000006
        const val exo_position = 0x7e000007
        const val exo_duration = 0x7e000008
    }
}
