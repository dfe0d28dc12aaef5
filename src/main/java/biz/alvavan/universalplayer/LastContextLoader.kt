/*
 * Supplier that reads from the store on every call; a null from load passes through.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.ui.LastContextStore
import biz.alvavan.universalplayer.ui.LastViewContext

internal class LastContextLoader(private val store: LastContextStore) : () -> LastViewContext? {
    override fun invoke() = store.load()
}
