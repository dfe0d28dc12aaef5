/*
 * Forwards an optional episode to prepareLibraryPlayback; null is passed on as is, not filtered
 * here.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.library.LibraryEpisode

internal class LibraryEpisodePlayer(private val activity: MainActivity) :
    (LibraryEpisode?) -> Unit {
    override fun invoke(episode: LibraryEpisode?) = activity.prepareLibraryPlayback(episode)
}
