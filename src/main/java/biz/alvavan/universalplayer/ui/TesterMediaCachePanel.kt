/*
 * create() accepts callbacks for reading cache stats, clearing the cache and reporting the clear,
 * and refresh() and dispose() do nothing. The private constructor means instances can only come
 * from inside the class.
 */
package biz.alvavan.universalplayer.ui

import android.content.Context
import android.widget.LinearLayout

import biz.alvavan.universalplayer.media.library.LibraryMediaCacheStats

/** No-op tester panel; create always returns null. */
class TesterMediaCachePanel private constructor(context: Context) : LinearLayout(context) {

    companion object {
        fun create(
            context: Context,
            readStats: ((LibraryMediaCacheStats?) -> Unit) -> Unit,
            clearCache: ((Boolean) -> Unit) -> Unit,
            onCleared: () -> Unit,
        ): TesterMediaCachePanel? = null
    }

    fun refresh() = Unit
    fun dispose() = Unit
}
