/*
 * Stand-in for androidx.media3.common.Player and Timeline (Media3, which no registry here serves):
 * the members and listener callbacks that the player code uses, with Media3's constant values.
 */
package androidx.media3.common

interface Player {
    var playWhenReady: Boolean
    val playbackState: Int
    val playerError: PlaybackException?
    val isPlaying: Boolean
    val isLoading: Boolean
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    val currentManifest: Any?
    val isCurrentMediaItemLive: Boolean
    val isCurrentMediaItemDynamic: Boolean
    val playbackSuppressionReason: Int
    var trackSelectionParameters: TrackSelectionParameters
    val currentTracks: Tracks

    fun isCommandAvailable(command: Int): Boolean
    fun play()
    fun pause()
    fun prepare()
    fun stop()
    fun clearMediaItems()
    fun release()
    fun addListener(listener: Listener)

    /**
     * Empty here; Media3's PositionInfo holds the item, indices and positions.
     */
    class PositionInfo

    interface Listener {
        fun onRenderedFirstFrame() {}
        fun onPlayerError(error: PlaybackException) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val DISCONTINUITY_REASON_SEEK = 1
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val COMMAND_SET_TRACK_SELECTION_PARAMETERS = 29
        const val COMMAND_GET_TRACKS = 30
    }
}

/**
 * Empty concrete class here; Media3's Timeline is abstract, with window and period queries.
 */
class Timeline
