/*
 * Compares Episode items by model.episodeNumber only, so equal numbers return 0 and are left to a
 * wrapping tie breaker to settle.
 */
package biz.alvavan.universalplayer.media.library

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Episódios de uma temporada em ordem: número conhecido primeiro, depois os sem número
 * (desempate estável pelo `providerId` via [ProviderIdTieBreaker]).
 */
internal class EpisodeNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A null number becomes Int.MAX_VALUE, so episode 3 sorts before an unnumbered one.
        val na = (a as XtreamLibraryAdapter.Episode).model.episodeNumber ?: Int.MAX_VALUE
        val nb = (b as XtreamLibraryAdapter.Episode).model.episodeNumber ?: Int.MAX_VALUE
        return compareValues(na, nb)
    }
}
