/*
 * Loads and records last-live bookmarks per scope. Recording may fail with IOException.
 */
package biz.alvavan.universalplayer.media.live

import java.io.IOException

interface LastLiveStore {
    fun load(scope: LastLiveScope): LastLiveBookmark?
    @Throws(IOException::class)
    fun record(scope: LastLiveScope, bookmark: LastLiveBookmark)
}
