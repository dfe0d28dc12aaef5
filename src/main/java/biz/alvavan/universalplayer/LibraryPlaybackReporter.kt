/*
 * Library-side counterpart of PlaybackStateReporter: it takes the same source and status pair but
 * forwards it to the library controller's reportPlayback instead of the live controller.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.library.LibraryController
import biz.alvavan.universalplayer.media.live.PlaybackSource

internal class LibraryPlaybackReporter(private val controller: LibraryController) :
    (PlaybackSource, MediaPlaybackStatus) -> Unit {
    override fun invoke(source: PlaybackSource, status: MediaPlaybackStatus) =
        controller.reportPlayback(source, status)
}
