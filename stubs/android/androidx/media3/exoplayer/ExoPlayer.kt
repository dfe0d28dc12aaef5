/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (Media3, which no registry here serves). It plays
 * nothing. prepare() moves to buffering and loads the media source on a loader thread; once the
 * source opens, the player is ready, reports the first frame and the tracks that the source
 * declares, and plays while playWhenReady holds. A source that can't be opened ends in a
 * PlaybackException and the idle state. Track selection follows the parameters: an override, then
 * the preferred languages, then the default rendition (the first, for audio). Callbacks run on the
 * looper that built the player, and none after release().
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSource
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor() : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build(): ExoPlayer = ExoPlayer()
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaSource: BaseMediaSource? = null
    private var groups = emptyList<TrackGroup>()
    private var generation = 0
    private var released = false

    /**
     * Always null here, since nothing is decoded; Media3 reports the formats being rendered.
     */
    val videoFormat: Format? = null
    val audioFormat: Format? = null
    override var playbackState = Player.STATE_IDLE
        private set
    override var playerError: PlaybackException? = null
        private set
    override var isLoading = false
        private set
    /**
     * The position never advances while playing and duration is always TIME_UNSET, unlike Media3.
     */
    override var currentPosition = 0L
        private set
    override val bufferedPosition: Long get() = currentPosition
    override val duration = C.TIME_UNSET
    override val currentManifest: Any? = null
    override val isCurrentMediaItemLive = false
    override val isCurrentMediaItemDynamic = false
    override val playbackSuppressionReason = 0
    override var currentTracks = Tracks(emptyList())
        private set
    override val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY
    override var playWhenReady = false
        set(value) {
            if (field == value) return
            val wasPlaying = isPlaying
            field = value
            notify { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
            playingChanged(wasPlaying)
        }
    override var trackSelectionParameters = TrackSelectionParameters()
        set(value) {
            field = value
            if (groups.isNotEmpty()) selectTracks()
        }

    /**
     * Audio attributes, focus and noisy handling are ignored here, unlike Media3, which applies
     * them.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = Unit
    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = Unit

    fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long) {
        this.mediaSource = mediaSource as BaseMediaSource
        currentPosition = startPositionMs
    }

    override fun prepare() {
        // Without a media source this returns and stays idle; Media3 moves to the ended state when
        // it has no media items.
        val source = mediaSource ?: return
        if (released || playbackState != Player.STATE_IDLE) return
        val load = ++generation
        playerError = null
        isLoading = true
        setState(Player.STATE_BUFFERING)
        Thread({
            val result = runCatching { source.load() }
            handler.post { if (load == generation) loaded(result) }
        }, "stand-in-loader").apply { isDaemon = true }.start()
    }

    private fun loaded(result: Result<List<TrackGroup>>) {
        isLoading = false
        result.onSuccess { found ->
            groups = found
            selectTracks()
            setState(Player.STATE_READY)
            notify { it.onRenderedFirstFrame() }
        }.onFailure { cause ->
            val error = PlaybackException(cause.message, cause, errorCode(cause))
            playerError = error
            notify { it.onPlayerError(error) }
            setState(Player.STATE_IDLE)
        }
    }

    private fun errorCode(cause: Throwable): Int = when (cause) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        is java.net.ConnectException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
    }

    private fun selectTracks() {
        currentTracks = Tracks(groups.map { Tracks.Group(it, selectedIndex(it, trackSelectionParameters)) })
        notify { it.onTracksChanged(currentTracks) }
    }

    private fun selectedIndex(group: TrackGroup, parameters: TrackSelectionParameters): Int? {
        if (group.type in parameters.disabledTrackTypes) return null
        parameters.overrides[group.type]?.let { return it.trackIndex.takeIf { _ -> it.mediaTrackGroup == group } }
        val preferred = if (group.type == C.TRACK_TYPE_AUDIO) parameters.preferredAudioLanguages else parameters.preferredTextLanguages
        for (language in preferred) {
            val index = group.formats.indexOfFirst { it.language?.substringBefore('-').equals(language.substringBefore('-'), true) }
            if (index >= 0) return index
        }
        val default = group.formats.indexOfFirst { it.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 }
        return if (default >= 0) default else 0.takeIf { group.type == C.TRACK_TYPE_AUDIO }
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        val wasPlaying = isPlaying
        playbackState = state
        notify { it.onPlaybackStateChanged(state) }
        playingChanged(wasPlaying)
    }

    private fun playingChanged(wasPlaying: Boolean) {
        if (isPlaying != wasPlaying) notify { it.onIsPlayingChanged(isPlaying) }
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        for (listener in listeners) {
            if (released) return
            event(listener)
        }
    }

    /**
     * Only these two commands are reported available; Media3 also reports play, pause, prepare and
     * others.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        command == Player.COMMAND_GET_TRACKS || command == Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun stop() {
        generation++
        isLoading = false
        playerError = null
        setState(Player.STATE_IDLE)
    }

    override fun clearMediaItems() {
        mediaSource = null
        groups = emptyList()
        currentTracks = Tracks(emptyList())
    }

    override fun release() {
        released = true
        generation++
        listeners.clear()
    }

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }
}
