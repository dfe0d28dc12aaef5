/*
 * Turns presses of the center, Enter, numpad Enter and A keys into a short action on release, or a
 * long action once the long-press timeout passes. A down event records a Gesture for that key
 * code, device and down time and stores the callbacks. The long callback runs from a task on the
 * optional scheduler. Every cancel bumps generation, so a task scheduled earlier finds a stale
 * token and does nothing. The gesture outlives cancel, so continueKeyEvent still claims its later
 * repeat and up events.
 */
package biz.alvavan.universalplayer.media.design

import android.view.KeyEvent
import android.view.ViewConfiguration
import biz.alvavan.universalplayer.media.live.CategoryBrowseScheduler
import biz.alvavan.universalplayer.media.live.CategoryBrowseTask

internal class DpadActivationKey(
    private val scheduler: CategoryBrowseScheduler? = null,
    openingGesture: Gesture? = null,
    private val longPressTimeout: () -> Long = {
        ViewConfiguration.getLongPressTimeout().toLong()
    }
) {
    data class Gesture(
        val code: Int,
        val downTime: Long,
        val device: Int
    ) {
        /**
         * Set by the up event; a released gesture is kept only so its own leftover events can
         * still be recognized.
         */
        internal var released = false
    }

    private var gesture = openingGesture
    private var shortAction: (() -> Unit)? = null
    private var longAction: (() -> Unit)? = null
    private var targetValid: (() -> Boolean)? = null
    private var hold: CategoryBrowseTask? = null
    private var generation = 0L
    var callbackGesture: Gesture? = null
        private set

    // A missing gesture counts as released, because null != false is true.
    private val released: Boolean get() = gesture?.released != false

    val heldGesture: Gesture?
        get() = gesture?.takeUnless { released }

    val hasPendingAction: Boolean
        get() = !released && (shortAction != null || longAction != null)

    fun cancel() {
        // Invalidates any long-press task already scheduled, while the gesture itself is left in
        // place.
        generation++
        shortAction = null
        longAction = null
        targetValid = null
        hold?.cancel()
        hold = null
    }

    fun finish() = cancel()

    fun continueKeyEvent(event: KeyEvent): Boolean {
        if (!isActivation(event.keyCode)) return false
        val current = gesture ?: return false
        if (current.code != event.keyCode || current.device != event.deviceId) return false
        // A fresh press of the same key after release starts a new gesture.
        if (
            released && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            event.downTime != current.downTime
        ) {
            gesture = null
            return false
        }
        when (event.action) {
            // Repeat downs of the held key are consumed without restarting the gesture; a canceled
            // down drops its pending actions.
            KeyEvent.ACTION_DOWN -> if (event.isCanceled) cancel()
            KeyEvent.ACTION_UP -> {
                val action = shortAction
                // After a long press has fired, cancel has already cleared shortAction, so this up
                // only marks the gesture released.
                val shouldActivate =
                    !released && !event.isCanceled &&
                        (targetValid == null || targetValid?.invoke() == true)
                // Marked before the callback runs, so heldGesture is null and hasPendingAction is
                // false during it.
                current.released = true
                cancel()
                invokeAction(action.takeIf { shouldActivate })
            }
            else -> cancel()
        }
        return true
    }

    fun onKeyEvent(event: KeyEvent, activate: () -> Unit): Boolean =
        handle(event, null, { true }, activate)

    fun onKeyEvent(
        event: KeyEvent,
        longActivate: () -> Unit,
        activate: () -> Unit
    ): Boolean = handle(event, longActivate, { true }, activate)

    fun onKeyEvent(
        event: KeyEvent,
        valid: () -> Boolean,
        longActivate: () -> Unit,
        activate: () -> Unit
    ): Boolean = handle(event, longActivate, valid, activate)

    private fun handle(
        event: KeyEvent,
        longActivate: (() -> Unit)?,
        valid: (() -> Boolean)?,
        activate: () -> Unit
    ): Boolean {
        if (!isActivation(event.keyCode)) {
            // Pressing any other key interrupts a pending activation, but the event is left for
            // other handlers.
            if (event.action == KeyEvent.ACTION_DOWN) cancel()
            return false
        }
        if (continueKeyEvent(event)) return true
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                cancel()
                // Canceled or repeated downs that continue no gesture are swallowed without arming
                // anything.
                if (event.isCanceled || event.repeatCount != 0) return true
                val current = Gesture(event.keyCode, event.downTime, event.deviceId)
                gesture = current
                shortAction = activate
                longAction = longActivate
                targetValid = valid
                // Read after cancel's increment, so only this press's task matches the token.
                val token = generation
                if (longActivate != null) {
                    // With no scheduler no long press can fire, but the short action still runs on
                    // release.
                    hold = scheduler?.schedule(longPressTimeout()) {
                        if (generation == token && gesture === current && !released) fireLong()
                    }
                }
            }
            KeyEvent.ACTION_UP -> cancel()
        }
        return true
    }

    private fun fireLong() {
        val action = longAction
        val shouldActivate = targetValid == null || targetValid?.invoke() == true
        cancel()
        invokeAction(action.takeIf { shouldActivate })
    }

    private fun invokeAction(action: (() -> Unit)?) {
        if (action == null) return
        val previous = callbackGesture
        // Exposes the gesture to the callback and restores the previous value afterwards, even if
        // the callback throws, so nested calls unwind in order.
        callbackGesture = gesture
        try {
            action()
        } finally {
            callbackGesture = previous
        }
    }

    companion object {
        fun isActivation(code: Int): Boolean =
            code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
    }
}
