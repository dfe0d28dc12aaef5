/*
 * Orders live categories for a background pass: the selected category first, then ordinary ones,
 * then those whose trimmed lowercase name is in RealLiveController.ALL_NAMES.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.design.MediaDesignState

import java.util.Locale

internal class PumpBackgroundCatalogueComparator(private val current: MediaDesignState) : Comparator<LiveCategory> {
    override fun compare(o1: LiveCategory, o2: LiveCategory): Int = compareValues(
        if (o1.id == current.categoryId) 0 else o1.name.trim().lowercase(Locale.ROOT).let { if (it in RealLiveController.ALL_NAMES) 2 else 1 },
        if (o2.id == current.categoryId) 0 else o2.name.trim().lowercase(Locale.ROOT).let { if (it in RealLiveController.ALL_NAMES) 2 else 1 }
    )
}
