/*
 * Maps a Long access value to the context from loadForAccess, passing a null result through
 * unchanged.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.ui.LastContextStore
import biz.alvavan.universalplayer.ui.LastViewContext

internal class AccessContextLoader(private val store: LastContextStore) : (Long) -> LastViewContext? {
    override fun invoke(access: Long) = store.loadForAccess(access)
}
