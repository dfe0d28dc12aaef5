/*
 * Orders Episode items by model.episodeNumber alone and returns 0 for equal numbers, leaving order
 * among them to a wrapping tie breaker.
 */
package biz.alvavan.universalplayer.media.library

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Episódios de uma temporada em ordem: número conhecido primeiro, depois os sem número
 * (desempate estável pelo `providerId` via [RestoreProviderIdTieBreaker]).
 */
internal class RestoreEpisodeNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Null maps to Int.MAX_VALUE, so an episode numbered 1 sorts before an unnumbered one.
        val na = (a as XtreamLibraryAdapter.Episode).model.episodeNumber ?: Int.MAX_VALUE
        val nb = (b as XtreamLibraryAdapter.Episode).model.episodeNumber ?: Int.MAX_VALUE
        return compareValues(na, nb)
    }
}
