/*
 * No-argument action that calls the library controller's retry on each invocation.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.library.LibraryController

internal class LibraryRetryAction(private val controller: LibraryController) : () -> Unit {
    override fun invoke() = controller.retry()
}
