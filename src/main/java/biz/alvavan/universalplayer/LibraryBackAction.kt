/*
 * Wraps the library controller's back call, returning its Boolean result as is.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.library.LibraryController

internal class LibraryBackAction(private val controller: LibraryController) : () -> Boolean {
    override fun invoke() = controller.back()
}
