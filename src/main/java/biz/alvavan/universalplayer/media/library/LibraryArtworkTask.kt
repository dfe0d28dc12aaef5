/*
 * Cancellable artwork work; LibraryArtworkRequest implements it and cancels its attached children
 * through it.
 */
package biz.alvavan.universalplayer.media.library

internal fun interface LibraryArtworkTask {
    fun cancel()
}
