/*
 * Passes each chosen episode straight to the controller's playEpisode.
 */
package biz.alvavan.universalplayer.media.library

internal class LibraryScreenPlayEpisode(private val controller: LibraryController) : (LibraryEpisode) -> Unit {
    override fun invoke(episode: LibraryEpisode) = controller.playEpisode(episode)
}
