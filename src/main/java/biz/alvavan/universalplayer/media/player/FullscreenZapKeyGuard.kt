package biz.alvavan.universalplayer.media.player

import android.view.KeyEvent

internal class FullscreenZapKeyGuard {
    private data class Gesture(
        val downTime: Long,
        var released: Boolean,
    )

    // Tracks zap key gestures per (key code, device) so repeats and the matching release are swallowed.
    private val gestures = mutableMapOf<Pair<Int, Int>, Gesture>()

    fun onKeyEvent(event: KeyEvent, zap: () -> Unit): Boolean {
        if (event.keyCode !in listOf(
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN,
            )
        ) return false
        if (continueKeyEvent(event)) return true
        gestures[event.keyCode to event.deviceId] = Gesture(event.downTime, event.action == KeyEvent.ACTION_UP)
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !event.isCanceled) zap()
        return true
    }

    fun continueKeyEvent(event: KeyEvent): Boolean {
        val identity = event.keyCode to event.deviceId
        val gesture = gestures[identity] ?: return false
        // A fresh press after the previous gesture was released starts a new gesture.
        if (gesture.released && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && event.downTime != gesture.downTime) {
            gestures.remove(identity)
            return false
        }
        if (event.action == KeyEvent.ACTION_UP) gesture.released = true
        return true
    }
}
