/*
 * Keeps the media seek keys from a player whose source can't be seeked: Media3's controller would
 * act on them even with its fast-forward and rewind buttons hidden.
 */
package biz.alvavan.universalplayer.media.player

import android.view.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

internal object LiveTimerPresentation {
    private val SEEK_KEYS = setOf(
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
        KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
        KeyEvent.KEYCODE_MEDIA_STEP_FORWARD,
        KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD,
    )

    fun blocksKey(player: ExoPlayer?, seekingAllowed: Boolean, keyCode: Int): Boolean =
        player != null && !seekingAllowed && keyCode in SEEK_KEYS
}
