/*
 * Loads and saves all progress entries for one scope as a whole map keyed by string, so callers
 * must handle I/O, missing-algorithm and JSON failures from either call.
 */
package biz.alvavan.universalplayer.media.progress

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

interface ProgressStore {
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun load(scope: ProgressScope): Map<String, ProgressEntry>

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun save(scope: ProgressScope, entries: Map<String, ProgressEntry>)
}
