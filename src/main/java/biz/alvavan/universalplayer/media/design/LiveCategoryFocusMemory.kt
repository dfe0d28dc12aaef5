/*
 * Keeps one session's focus and scroll state for a category list and its side drawer, and clears
 * it all whenever a different access id is entered. resolve, openDrawer and resolveDrawer each
 * pick an id that is in the given list and store it; the drawer methods go through rememberDrawer,
 * so a drawer choice also becomes the main focus. drawerScrollY combines the saved scroll anchor
 * and offset with the focused drawer row to get a clamped scroll position. Call enter before the
 * other methods so state left over from another access id is dropped.
 */
package biz.alvavan.universalplayer.media.design

internal class LiveCategoryFocusMemory {
    private var accessId: Long? = null
    var focusedCategoryId: String? = null
        private set
    var categoryDrawerFocusedId: String? = null
        private set
    var categoryDrawerScrollAnchorId: String? = null
        private set
    var categoryDrawerScrollOffset = 0
        private set

    /**
     * Entering the same id again keeps the state. A different id, including the first call, clears
     * everything before the new id is stored.
     */
    fun enter(accessId: Long) {
        if (this.accessId != accessId) {
            clear()
            this.accessId = accessId
        }
    }

    fun remember(categoryId: String) {
        focusedCategoryId = categoryId
    }

    /**
     * The order of choice is: the remembered focus, then initialSelectedId if it is listed, then
     * the first id. Example: remembered "b" with list ["a","c"] and initial "c" gives "a", not
     * "c".
     */
    fun resolve(categoryIds: List<String>, initialSelectedId: String): String? {
        if (categoryIds.isEmpty()) return null

        // A remembered focus that is no longer listed falls back to the first category.
        return (focusedCategoryId
            ?.let { it.takeIf { it in categoryIds } ?: categoryIds.first() }
            ?: initialSelectedId.takeIf { it in categoryIds }
            ?: categoryIds.first())
            .also { focusedCategoryId = it }
    }

    /**
     * This ignores the remembered drawer focus and starts from activeCategoryId. With an empty
     * list it still records activeCategoryId in both focus fields.
     */
    fun openDrawer(categoryIds: List<String>, activeCategoryId: String): String? {
        if (categoryIds.isEmpty()) {
            rememberDrawer(activeCategoryId)
            return null
        }

        return (activeCategoryId
            .takeIf { it in categoryIds }
            ?: categoryIds.first())
            .also(::rememberDrawer)
    }

    /**
     * This prefers the remembered drawer focus, then activeCategoryId, then the first id. Unlike
     * resolve, a stale remembered id falls through to activeCategoryId.
     */
    fun resolveDrawer(categoryIds: List<String>, activeCategoryId: String): String? {
        if (categoryIds.isEmpty()) return null

        return (categoryDrawerFocusedId
            ?.takeIf { it in categoryIds }
            ?: activeCategoryId
                .takeIf { it in categoryIds }
            ?: categoryIds.first())
            .also(::rememberDrawer)
    }

    fun rememberDrawer(categoryId: String) {
        categoryDrawerFocusedId = categoryId
        remember(categoryId)
    }

    fun rememberDrawerScroll(categoryId: String, offset: Int) {
        categoryDrawerScrollAnchorId = categoryId
        // Negative offsets are stored as 0.
        categoryDrawerScrollOffset = offset.coerceAtLeast(0)
    }

    // Restores the saved scroll position, then adjusts it so the focused row stays visible.
    fun drawerScrollY(rows: List<DrawerRow>, viewportHeight: Int): Int {
        if (rows.isEmpty() || viewportHeight <= 0) return 0

        val focused = rows.firstOrNull { it.id == categoryDrawerFocusedId }
        val anchor = rows.firstOrNull { it.id == categoryDrawerScrollAnchorId }
        // Without a matching anchor row, the focused row's top is used, else 0.
        var scrollY = anchor?.let { it.top + categoryDrawerScrollOffset }
            ?: focused?.top
            ?: 0

        if (focused != null) {
            when {
                focused.top < scrollY -> scrollY = focused.top
                // Example: anchor top 100 and offset 20 give 120. With a viewport of 200, a
                // focused row spanning 300..360 ends below 320, so scrollY becomes 160.
                focused.bottom > scrollY + viewportHeight -> {
                    scrollY = focused.bottom - viewportHeight
                }
            }
        }

        // The last row's bottom is taken as the content height, so rows are expected in
        // top-to-bottom order. When the content fits in the viewport, maxScroll is 0.
        val contentBottom = rows.last().bottom
        val maxScroll = (contentBottom - viewportHeight).coerceAtLeast(0)
        return scrollY.coerceIn(0, maxScroll)
    }

    fun clear() {
        accessId = null
        focusedCategoryId = null
        categoryDrawerFocusedId = null
        categoryDrawerScrollAnchorId = null
        categoryDrawerScrollOffset = 0
    }

    data class DrawerRow(
        val id: String,
        val top: Int,
        val bottom: Int,
    )
}
