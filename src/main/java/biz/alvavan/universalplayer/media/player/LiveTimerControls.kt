/*
 * Presents the Media3 controller's time bar and times for the bound player. A source that can't
 * be seeked gets no usable time bar (disabled and out of the focus path), no duration, and the
 * zero time as its position; unbinding gives the controller back its own presentation.
 */
package biz.alvavan.universalplayer.media.player

import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import biz.alvavan.universalplayer.R

internal class LiveTimerControls(private val surface: PlayerView) {
    fun bind(player: Player?, seekable: Boolean) {
        val live = player != null && !seekable
        surface.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.apply {
            isEnabled = !live
            isFocusable = !live
        }
        surface.findViewById<View>(androidx.media3.ui.R.id.exo_duration)?.visibility = if (live) View.GONE else View.VISIBLE
        if (live) surface.findViewById<TextView>(androidx.media3.ui.R.id.exo_position)?.setText(R.string.media_live_zero_time)
    }

    fun release() = bind(null, false)
}
