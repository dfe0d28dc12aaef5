/*
 * Function object that calls playMovie on its LibraryController when invoked.
 */
package biz.alvavan.universalplayer.media.library

internal class LibraryControllerPlayMovie2(private val receiver: LibraryController) : () -> Unit {
    override fun invoke() = receiver.playMovie()
}
