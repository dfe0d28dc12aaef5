/*
 * Value holding a key, a name and an integer section, with an optional DesignChannel or
 * LibraryItem that are both null by default.
 */
package biz.alvavan.universalplayer.ui

import biz.alvavan.universalplayer.media.design.DesignChannel
import biz.alvavan.universalplayer.media.library.LibraryItem

data class SearchEntry(
    val key: String,
    val name: String,
    val section: Int,
    val channel: DesignChannel? = null,
    val library: LibraryItem? = null,
)
