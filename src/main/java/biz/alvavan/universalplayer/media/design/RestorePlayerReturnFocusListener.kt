/*
 * Pre-draw listener that moves focus back to a remembered live-list channel row once that row is
 * on screen. On each draw it first checks that the restore still applies: same
 * focusRestoreGeneration, screen attached, not in touch mode, same access/service/category triple,
 * no player, menu or info open, and the LIVE list. If any check fails, it unregisters and does
 * nothing. If the row's control is not shown yet, it scrolls there once and retries on the next
 * draw, with the shared revealAttempted flag limiting this to one try.
 */
package biz.alvavan.universalplayer.media.design

import android.view.ViewTreeObserver
import android.widget.ListView

import kotlin.jvm.internal.Ref

internal class RestorePlayerReturnFocusListener(
    private val list: ListView,
    private val screen: MediaDesignScreen,
    private val generation: Long,
    private val owner: Triple<Long, String, String>,
    private val resolved: LiveListReturnPosition.Resolved,
    private val revealAttempted: Ref.BooleanRef,
) : ViewTreeObserver.OnPreDrawListener {
    private fun finish() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so the
        // removal is guarded.
        if (list.viewTreeObserver.isAlive) {
            list.viewTreeObserver.removeOnPreDrawListener(this)
        }
    }

    override fun onPreDraw(): Boolean {
        val state = screen.controller.state
        if (
            generation != screen.focusRestoreGeneration ||
            !screen.isAttachedToWindow ||
            screen.isInTouchMode ||
            state == null ||
            Triple(state.accessId, state.serviceKey, state.categoryId) != this.owner ||
            state.playerChannelId != null ||
            state.menuOpen ||
            state.infoOpen ||
            state.section != MediaSection.LIVE ||
            state.liveMode != LiveMode.LIST
        ) {
            finish()
            return true
        }
        val view = screen.controls["channel:${resolved.channelId}"]
            ?.takeIf { it.isAttachedToWindow && it.isShown }
        // First miss: scroll the row into view and retry on the next draw.
        if (view == null && !revealAttempted.element) {
            revealAttempted.element = true
            list.setSelectionFromTop(resolved.channelIndex, 0)
            // Returning true lets this frame draw, so the scrolled row can be laid out before the
            // next check.
            return true
        }
        // After the one reveal attempt, the listener unregisters whether or not the row is found.
        finish()
        if (view != null) {
            screen.select(resolved.channelId)
            view.requestFocus()
        }
        return true
    }
}
