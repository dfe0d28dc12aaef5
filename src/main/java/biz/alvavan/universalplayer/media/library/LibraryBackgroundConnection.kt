/*
 * Pairs a background adapter with the callback that disposes of it; toString hides both so logging
 * an instance reveals neither.
 */
package biz.alvavan.universalplayer.media.library

/** Background adapter paired with the callback that disposes of it. */
internal class LibraryBackgroundConnection(
    val adapter: LibraryAdapter,
    val dispose: () -> Unit,
) {
    override fun toString(): String = "LibraryBackgroundConnection([private])"
}
