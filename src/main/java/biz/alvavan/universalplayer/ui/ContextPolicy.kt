/*
 * Checks last-view contexts before they are restored.
 */
package biz.alvavan.universalplayer.ui

internal object ContextPolicy {
    /**
     * "*" is always accepted, because && binds tighter than ||. Any other id must have 1 to 160
     * letters, digits, underscores, dots or hyphens.
     */
    fun safeId(value: String?): String? = value?.takeIf { id ->
        id == "*" || id.length in 1..160 &&
            id.matches(Regex("[\\p{L}\\p{N}_.-]+"))
    }

    fun valid(value: LastViewContext) =
        value.accessId > 0 &&
            value.section in setOf("LIVE", "MOVIES", "SERIES", "FAVORITES", "SEARCH") &&
            value.mode in setOf("GUIDE", "LIST") &&
            (value.categoryId == null || safeId(value.categoryId) != null) &&
            (value.channelId == null || safeId(value.channelId) != null)

    /**
     * Returns the context only if it is valid and its accessId is in the available set. Otherwise
     * it returns null.
     */
    fun authorized(value: LastViewContext?, available: Set<Long>) =
        value?.takeIf { valid(it) && value.accessId in available }
}
