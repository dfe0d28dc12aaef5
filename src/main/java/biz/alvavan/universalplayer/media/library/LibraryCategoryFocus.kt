/*
 * Tracks the focused and active category ids, moves focus around a list of ids with wraparound,
 * and restores focus when the list changes.
 */
package biz.alvavan.universalplayer.media.library

/**
 * Focused and activated category ids for category navigation.
 */
internal data class LibraryCategoryFocus(
    val focusedId: String?,
    val activeId: String?
) {
    fun move(ids: List<String>, delta: Int): LibraryCategoryFocus {
        if (ids.isEmpty()) return this
        val index = LibraryFocusRestoration.position(ids, focusedId)
        // Wraps in both directions, so with 4 ids, index 0 and a delta of -1 give (0 + -1 + 4) % 4
        // = 3.
        return copy(focusedId = ids[(index + delta % ids.size + ids.size) % ids.size])
    }

    fun activate(): LibraryCategoryFocus = copy(activeId = focusedId)

    /** Keeps the focused id if still listed, else falls back to the active id or the first id. */
    fun reconcile(ids: List<String>): LibraryCategoryFocus =
        copy(focusedId = focusedId.takeIf { it in ids } ?: activeId.takeIf { it in ids } ?: ids.firstOrNull())
}
