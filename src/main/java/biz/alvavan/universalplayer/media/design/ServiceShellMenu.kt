/*
 * Fixes the order of the Service Shell's top menu and the string keys that name its entries and
 * restore focus on them. keys is derived from sections, so it holds the five section keys first,
 * in section order, followed by the three action keys.
 */
package biz.alvavan.universalplayer.media.design

/**
 * The Service Shell's top menu: the five service sections plus the non-section actions
 * (Renew, Support, My Access).
 */
internal object ServiceShellMenu {
    val sections: List<MediaSection> = listOf(
        MediaSection.LIVE,
        MediaSection.MOVIES,
        MediaSection.SERIES,
        MediaSection.FAVORITES,
        MediaSection.SEARCH,
    )

    /**
     * Section keys come from each section's toString, so the "section:LIVE" fallback in
     * initialFocus matches a key only while LIVE renders as "LIVE".
     */
    val keys: List<String> =
        sections.map { "section:$it" } + listOf("shell:renew", "shell:support", "shell:my-access")

    /**
     * The focus landing for a given restoration request. A request naming a known menu destination is
     * honoured; an absent or unknown request falls back to LIVE.
     */
    fun initialFocus(restoreFocus: String?): String =
        restoreFocus?.takeIf { it in keys } ?: "section:LIVE"
}
