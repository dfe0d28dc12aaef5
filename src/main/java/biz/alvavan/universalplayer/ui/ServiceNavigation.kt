/*
 * Routes session updates, menu opening and back presses to RealLiveController, falling back to the
 * injected library and access-list callbacks. It also tracks the last selected access for selector
 * focus.
 */
package biz.alvavan.universalplayer.ui

import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.live.RealLiveController
import biz.alvavan.universalplayer.session.SessionController

internal class ServiceNavigation(
    private val media: RealLiveController,
    private val libraryBack: () -> Boolean,
    private val backToAccesses: () -> Boolean,
    private val loadContext: () -> LastViewContext?,
    private val loadContextForAccess: ((Long) -> LastViewContext?)? = null,
) {
    private var rememberedAccessId: Long? = null
    fun reconcile(state: SessionController.UiState): Boolean {
        rememberAccess(state)
        val routed = media.reconcile(state)
        // Opens the menu when media is closed, an access is selected and the session is idle.
        // openMenu is evaluated first, so it runs even when routed is already true.
        return if (media.state == null && state.selectedAccess != null && !state.busy) {
            openMenu(state) || routed
        } else routed
    }

    fun openMenu(state: SessionController.UiState): Boolean {
        rememberAccess(state)
        // The per-access loader is used first; if it is absent, no access is selected or it
        // returns null, loadContext() applies. Only accesses whose availability is exactly
        // "available" are passed in.
        media.restoreOnNextOpen(ContextPolicy.authorized(
            state.selectedAccess?.accessId?.let { loadContextForAccess?.invoke(it) }
                ?: loadContext(),
            state.accesses.filter { it.availability == "available" }.map { it.accessId }.toSet(),
        ))
        return media.openMenu(state)
    }

    fun back(state: SessionController.UiState): Boolean =
        when {
            media.state?.menuOpen == true -> myAccess(state)
            // libraryBack() is only asked in the movies or series section; if it returns false,
            // the press goes to media.back().
            media.state?.section in listOf(MediaSection.MOVIES, MediaSection.SERIES) &&
                libraryBack() -> true
            media.back() -> true
            state.selectedAccess == null -> false
            else -> myAccess(state)
        }

    fun myAccess(state: SessionController.UiState): Boolean {
        rememberAccess(state)
        val needsExit = media.state != null
        media.close()
        // needsExit is captured before close(), and backToAccesses() is always called.
        return backToAccesses() || needsExit
    }
    fun selectorFocusAccessId(state: SessionController.UiState): Long? {
        if (!state.loggedIn) {
            rememberedAccessId = null
            return null
        }
        val accessId = rememberedAccessId ?: return null
        // A remembered id that is missing or duplicated in the list yields null but is kept.
        return accessId.takeIf { id ->
            state.accesses.count { it.accessId == id } == 1
        }
    }

    private fun rememberAccess(state: SessionController.UiState) {
        if (!state.loggedIn) {
            rememberedAccessId = null
            return
        }
        val accessId = state.selectedAccess?.accessId ?: return
        // Only positive ids listed exactly once replace the memory; any other id leaves the old
        // value in place.
        if (accessId > 0 && state.accesses.count { it.accessId == accessId } == 1) {
            rememberedAccessId = accessId
        }
    }

    fun contextToSave(): LastViewContext? {
        val state = media.state?.takeUnless { it.menuOpen } ?: return null
        return LastViewContext(state.accessId, state.section.name, ContextPolicy.safeId(state.categoryId),
            ContextPolicy.safeId(state.channelId), state.liveMode.name)
    }
}
