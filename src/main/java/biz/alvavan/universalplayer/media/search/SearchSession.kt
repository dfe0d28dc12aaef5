/*
 * Mutable search session state: query and generation have internal setters, while the focus,
 * scroll and visible-key fields are public.
 */
package biz.alvavan.universalplayer.media.search

class SearchSession {
    var query: String = ""
        internal set
    var openedKind: SearchKind? = null
    var generation: Long = 0L
        internal set
    var focus: SearchFocus = SearchFocus.INPUT
    var focusedResultKey: String? = null
    var scrollOffset: Int = 0
    var focusedTop: Int = 0
    var firstVisibleKey: String? = null
}
