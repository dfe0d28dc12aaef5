/*
 * Defers a sync action; as a fun interface, a lambda can implement it.
 */
package biz.alvavan.universalplayer.media.library

internal fun interface LibrarySyncScheduler {
    fun schedule(action: () -> Unit)
}
