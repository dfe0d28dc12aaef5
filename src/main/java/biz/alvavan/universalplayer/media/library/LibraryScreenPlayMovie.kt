/*
 * Turns a no-argument call into the controller's playMovie.
 */
package biz.alvavan.universalplayer.media.library

internal class LibraryScreenPlayMovie(private val controller: LibraryController) : () -> Unit {
    override fun invoke() = controller.playMovie()
}
