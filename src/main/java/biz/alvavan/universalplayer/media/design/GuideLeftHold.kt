/*
 * Tells a tap of D-pad left from a hold of HOLD_MILLIS, calling onShortLeft on release or
 * onLongLeft once the hold time is reached. The long action fires from a scheduled task. If that
 * task runs late, a down repeat or the up fires it instead, once its event time is at least
 * HOLD_MILLIS after the first down. ownsLeftGesture keeps one press's events claimed until its up,
 * even after that press becomes ineligible. Sequence tokens make superseded scheduled tasks do
 * nothing.
 */
package biz.alvavan.universalplayer.media.design

import android.view.KeyEvent
import biz.alvavan.universalplayer.media.live.CategoryBrowseScheduler
import biz.alvavan.universalplayer.media.live.CategoryBrowseTask

internal class GuideLeftHold(
    private val scheduler: CategoryBrowseScheduler,
    private val onShortLeft: () -> Unit,
    private val onLongLeft: () -> Unit
) {
    private var pending: CategoryBrowseTask? = null
    private var sequence = 0L
    private var longFired = false
    private var ownsLeftGesture = false
    private var canReplaceCancelledGesture = false
    private var gestureDownTime = 0L
    private var startedAtEventTime = 0L
    var isTracking: Boolean = false
        private set

    fun onKeyEvent(event: KeyEvent, eligible: Boolean): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
            // Any other key ends tracking and lets a later left press replace this gesture.
            cancel()
            return false
        }
        // A newer press may take over a gesture that was cancelled.
        if (
            ownsLeftGesture && canReplaceCancelledGesture &&
            event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            !event.isCanceled && event.downTime > gestureDownTime
        ) {
            ownsLeftGesture = false
            canReplaceCancelledGesture = false
        }
        // While ineligible nothing is tracked, but the events of a press already owned stay
        // consumed until its up.
        if (!eligible) {
            cancelTracking()
            val consumed = ownsLeftGesture
            if (event.action == KeyEvent.ACTION_UP) ownsLeftGesture = false
            return consumed
        }
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.isCanceled) cancel()
                else if (event.repeatCount == 0 && !ownsLeftGesture) {
                    ownsLeftGesture = true
                    gestureDownTime = event.downTime
                    canReplaceCancelledGesture = false
                    keyDown(event.eventTime)
                }
                // For example, a down at event time 1000 and a repeat at 3100 give 2100, which
                // reaches HOLD_MILLIS and fires the long action.
                if (!event.isCanceled) fireLongAtEventTime(event.eventTime)
                true
            }
            KeyEvent.ACTION_UP -> {
                val consumed = ownsLeftGesture
                ownsLeftGesture = false
                if (!event.isCanceled) fireLongAtEventTime(event.eventTime)
                // The event is consumed if a press was being tracked or the gesture was owned.
                keyUp(event.isCanceled) || consumed
            }
            else -> {
                cancel()
                ownsLeftGesture
            }
        }
    }

    private fun keyDown(eventTime: Long) {
        if (isTracking) return
        isTracking = true
        longFired = false
        startedAtEventTime = eventTime
        val token = ++sequence
        pending = scheduler.schedule(HOLD_MILLIS) {
            // A later keyDown or cancelTracking bumps sequence, after which this task does
            // nothing.
            if (sequence == token) fireLong()
        }
    }

    private fun fireLongAtEventTime(eventTime: Long) {
        if (eventTime - startedAtEventTime >= HOLD_MILLIS) fireLong()
    }

    private fun fireLong() {
        // Runs at most once per tracked press; a call from fireLongAtEventTime with a stale start
        // time is ignored here when nothing is tracked.
        if (!isTracking || longFired) return
        longFired = true
        pending?.cancel()
        pending = null
        onLongLeft()
    }

    private fun keyUp(cancelled: Boolean): Boolean {
        if (!isTracking) return false
        val shouldShort = !cancelled && !longFired
        cancel()
        if (shouldShort) onShortLeft()
        return true
    }

    fun cancel() {
        // Lets a newer press take over the owned gesture; cancelTracking alone, which runs while
        // ineligible, does not allow this.
        canReplaceCancelledGesture = true
        cancelTracking()
    }

    private fun cancelTracking() {
        sequence++
        pending?.cancel()
        pending = null
        isTracking = false
        longFired = false
    }

    companion object {
        const val HOLD_MILLIS = 2_000L
    }
}
