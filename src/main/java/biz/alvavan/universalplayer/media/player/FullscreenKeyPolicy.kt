/*
 * Decides which fullscreen action, if any, a key code triggers. Preview mode blocks every key, and
 * the captions key opens tracks. D-pad and channel keys switch channels only on a stream known to
 * be live.
 */
package biz.alvavan.universalplayer.media.player

import android.view.KeyEvent

internal object FullscreenKeyPolicy {
    fun action(
        preview: Boolean,
        knownLive: Boolean?,
        controlsVisible: Boolean,
        key: Int,
    ): FullscreenKeyAction? {
        if (preview) return null
        if (key == KeyEvent.KEYCODE_CAPTIONS) return FullscreenKeyAction.TRACKS
        // A null knownLive counts as not live, so zapping waits until liveness is confirmed.
        if (knownLive != true) return null
        return when (key) {
            // D-pad keys zap only while controls are hidden. For example, DPAD_UP with visible
            // controls yields null, but CHANNEL_UP still yields PREVIOUS_CHANNEL.
            KeyEvent.KEYCODE_DPAD_UP ->
                if (controlsVisible) null else FullscreenKeyAction.PREVIOUS_CHANNEL
            KeyEvent.KEYCODE_DPAD_DOWN ->
                if (controlsVisible) null else FullscreenKeyAction.NEXT_CHANNEL
            KeyEvent.KEYCODE_CHANNEL_UP -> FullscreenKeyAction.PREVIOUS_CHANNEL
            KeyEvent.KEYCODE_CHANNEL_DOWN -> FullscreenKeyAction.NEXT_CHANNEL
            else -> null
        }
    }
}
