/*
 * Chooses the status message resource for a search state, or null when the normalized query is
 * blank. Conditions are checked in priority order, so failures and offline outrank loading, and
 * loading outranks coverage and emptiness.
 */
package biz.alvavan.universalplayer.ui

import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.media.search.SearchCoverage
import biz.alvavan.universalplayer.media.search.SearchNormalizer
import biz.alvavan.universalplayer.media.search.SearchState

object SearchStatusPresentation {
    fun resource(state: SearchState): Int? {
        if (SearchNormalizer.query(state.query).isBlank()) return null
        return when {
            state.localFailed -> R.string.search_v2_error
            state.offline -> if (state.documents.isEmpty()) {
                R.string.search_v2_offline_empty
            } else {
                R.string.search_v2_offline
            }
            state.indexing || state.localLoading || state.providerLoading -> {
                if (state.documents.isEmpty()) R.string.search_v2_loading else {
                    R.string.search_v2_loading_partial
                }
            }
            state.providerFailed -> R.string.search_v2_remote_unavailable
            state.indexFailed -> R.string.search_v2_index_unavailable
            // The result is partial when nothing is enabled, or when any enabled entry lacks
            // COMPLETE coverage, including one with no coverage entry at all. For example, enabled
            // {A, B} with only A complete gives search_v2_partial, or the empty variant when there
            // are no documents.
            state.enabled.isEmpty() || state.enabled.any { (state.coverage[it]) !in
                setOf(SearchCoverage.COMPLETE) } -> {
                if (state.documents.isEmpty()) {
                    R.string.search_v2_empty_partial
                } else {
                    R.string.search_v2_partial
                }
            }
            state.documents.isEmpty() -> R.string.search_v2_empty
            else -> R.string.search_v2_ready
        }
    }
}
