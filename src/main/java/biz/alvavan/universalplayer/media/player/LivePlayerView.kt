/*
 * Plays one stream at a time with Media3 ExoPlayer and draws its own overlays on top: a loading
 * spinner, an inline status panel with a retry button, a top-right replay badge with a go-live
 * button, and an options toolbar that follows the Media3 controller. update() drives the whole
 * pipeline. Each new source stops the previous one and bumps pipelineGeneration. A single worker
 * thread then opens and prepares an initial data source, and posts back to the main thread, which
 * builds the ExoPlayer with an HLS or progressive media source. Every asynchronous step checks
 * isCurrent(source, generation), so results from a replaced or released pipeline are dropped. Host
 * activity, terminal states, progress checkpoints, diagnostics sampling and D-pad routing all
 * share player, submitted, previewMode, controllerVisible and currentTvMode, and release() ends
 * the view for good.
 */
package biz.alvavan.universalplayer.media.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.analytics.AnalyticsPlaybackObserver
import biz.alvavan.universalplayer.analytics.AnalyticsPlayerObservation
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.design.DpadActivationKey
import biz.alvavan.universalplayer.media.design.MediaPlaybackStatus
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import biz.alvavan.universalplayer.media.progress.ProgressSample
import java.util.concurrent.Executors

/**
 * The constructor callbacks are how the host learns of status (stateChanged), running state, first
 * frames and terminal results, and how it supplies recovery counts, resume positions and channel
 * zapping. Nullable callbacks switch features off: with progressCheckpoint null no progress is
 * saved, with zapChannel null channel keys are not zapped, and with goLive null the go-live button
 * never appears.
 */
@OptIn(UnstableApi::class)
internal class LivePlayerView @JvmOverloads constructor(
    context: Context,
    private val catchupEnabled: Boolean,
    private val stateChanged: (PlaybackSource?, MediaPlaybackStatus) -> Unit,
    private val back: () -> Unit,
    private val runningChanged: (PlaybackSource, Boolean) -> Unit = { _, _ -> },
    private val diagnostics: LivePlaybackDiagnostics = LivePlaybackDiagnostics.NONE,
    private val recoveryAttempt: () -> Int = { 0 },
    private val retry: () -> Unit = {},
    private val resumePositionSeconds: () -> Long = { 0L },
    private val progressCheckpoint: ((ProgressSample, Boolean) -> Unit)? = null,
    private val replayProgress: (() -> Unit)? = null,
    private val zapChannel: ((Int) -> Boolean)? = null,
    private val onFavorite: () -> Unit = {},
    private val onToggleLock: () -> Unit = {},
    private val firstFrame: (PlaybackSource) -> Unit = {},
    private val goLive: (() -> Boolean)? = null,
    private val liveNavigationAvailable: (() -> Boolean)? = null,
    private val zapKeys: FullscreenZapKeyGuard = FullscreenZapKeyGuard(),
    analyticsObserver: AnalyticsPlaybackObserver = AnalyticsPlaybackObserver.NONE,
) : FrameLayout(context) {
    // Wraps the observer so that begin, sample, firstFrame, error, terminal and stop calls for the
    // current source go through one object.
    private val analytics = AnalyticsPlayerObservation(analyticsObserver)
    // Main-thread handler. Worker results are posted here, and the periodic progress and
    // diagnostics tasks and the delayed seek checkpoint are scheduled here; stopPipeline removes
    // them.
    private val main = Handler(Looper.getMainLooper())
    // A single thread, so source preparations run one at a time in submission order. release()
    // shuts it down, and any task still queued then fails isCurrent because released is set.
    private val worker = Executors.newSingleThreadExecutor()
    // Hosts the video output and the Media3 controller whose transport buttons the key handling
    // below refers to by id.
    private val surface = PlayerView(context)
    // Bound to each new engine with its seekable flag and unbound with null in stopPipeline.
    private val timerControls = LiveTimerControls(surface)
    // Gets the engine through bind() so its audio and subtitle panels act on the current player;
    // the toolbar's audio and subtitle actions open those panels.
    private val trackControls = PlaybackTrackController(context)
    // The toolbar gets the favorite, audio, subtitle and lock actions, plus focusTransport as its
    // trailing callback.
    private val options = PlayerOptionsToolbar(
        context,
        onFavorite,
        { trackControls.showAudio() },
        { trackControls.showSubtitles() },
        onToggleLock,
    ) { focusTransport() }

    // Kept so that options.update can be replayed with the latest state each time a player is
    // bound or torn down.
    private var toolbarState: PlayerToolbarState = PlayerToolbarState()
    // Follows an activation key press that was used only to reveal the hidden controller. While it
    // continues the event, dispatchKeyEvent swallows the rest of that key sequence. It is
    // cancelled on detach, on loss of window focus and on any new key down.
    private val revealControlsKey = DpadActivationKey()
    private val spinner = ProgressBar(context)
    private val errorPanel = LinearLayout(context)
    private val message = TextView(context)
    private val retryButton = Button(context)
    private val tvModePanel = LinearLayout(context)
    private val tvModeLabel = TextView(context)
    private val goLiveButton = Button(context)
    // Decides from host activity whether a new source autoplays, whether playback resumes on
    // reactivation and whether the screen stays awake.
    private val hostPolicy = PlayerHostPolicy()
    // publish() returns the terminal result to report now or null, and resume() returns one held
    // back for setHostActive(true). clear() drops anything held whenever a pipeline stops.
    private val terminalGate = PlayerTerminalGate<PlaybackSource>()

    // Set on the main thread when the engine is built and cleared in stopPipeline. Listener
    // callbacks compare against it with === to detect a replaced engine.
    private var player: ExoPlayer? = null
    // Written on the worker thread when the initial source opens, and taken and cleared by
    // closeInitialAsync during teardown.
    @Volatile
    private var initial: InitialMediaDataSource? = null
    // Compared by identity (===), so an equal but distinct PlaybackSource instance still starts a
    // new pipeline.
    private var submitted: PlaybackSource? = null
    // Incremented on the main thread by every stopPipeline and read by the worker through
    // isCurrent. For example, a pipeline started at generation 3 keeps failing isCurrent once a
    // later stop has made it 4.
    @Volatile
    private var pipelineGeneration = 0L
    // Repeating diagnostics sample, present only while diagnostics are enabled.
    private var sampleTask: Runnable? = null
    // Correlates transport diagnostics for one pipeline and is told the stop reason when that
    // pipeline stops.
    private var transportSession: PlaybackTransportSession? = null
    // Monotonic millisecond time when the current source first reported isPlaying. It is null
    // until then and reset for each source.
    private var playbackStartedAt: Long? = null
    // Volatile because the worker checks it through isCurrent.
    @Volatile
    private var released = false
    private var previewMode = false
    private var controllerVisible = false
    // Becomes true on the first STATE_READY of a pipeline; until then checkpoint() ignores the
    // engine's position.
    private var progressReady = false
    // After STATE_ENDED, only completed checkpoints get through, until a user seek clears it.
    private var progressEnded = false
    private var progressTask: Runnable? = null
    // Debounced checkpoint after a seek, replaced on each new seek.
    private var seekTask: Runnable? = null
    // Drives the replay badge, the go-live button and the terminal message; update() sets it
    // before anything else.
    private var currentTvMode = TvPlaybackMode.LIVE

    init {
        // Media3's Log level is process-wide, so this silences Media3 logging for every player in
        // the process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        // The view neither saves nor restores instance state; playback state comes from the host
        // through update().
        isSaveEnabled = false
        keepScreenOn = false
        setBackgroundColor(Color.BLACK)
        surface.useController = true
        // The controller appears only when the key handling calls showController, and hides after
        // 5 s without activity.
        surface.controllerAutoShow = false
        surface.controllerShowTimeoutMs = 5_000
        surface.setControllerAnimationEnabled(false)
        surface.hideController()
        surface.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Media3's own buffering indicator is off; the spinner below follows buffering instead.
        surface.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        surface.setShowNextButton(false)
        surface.setShowPreviousButton(false)
        surface.setShowFastForwardButton(false)
        surface.setShowRewindButton(false)
        addView(surface, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The toolbar stays hidden until the controller becomes visible outside preview mode.
        options.visibility = GONE
        addView(
            options,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(options.dimensions.heightDp),
                Gravity.BOTTOM,
            ),
        )
        // Keep the Media3 controls clear of the options toolbar at the bottom.
        surface.findViewById<View>(androidx.media3.ui.R.id.exo_controller)
            ?.setPadding(0, 0, 0, dp(options.dimensions.heightDp))
        // The embedded subtitle and settings triggers stay hidden.
        surface.setShowSubtitleButton(false)
        // The settings trigger is looked up by Media3's id; if the layout lacks it, the ?. skips
        // the call.
        surface.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.visibility = GONE
        // The toolbar and the replay badge both follow the controller, and focus links are rebuilt
        // each time because which transport views are shown may have changed.
        surface.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                controllerVisible = visibility == View.VISIBLE
                options.visibility = if (previewMode || !controllerVisible) GONE else VISIBLE
                updateTvModeControls()
                configureToolbarFocus()
            },
        )

        // The spinner sits centred at 64×64 and starts hidden; playbackPresentationState shows it
        // only while buffering.
        addView(spinner, LayoutParams(64, 64, Gravity.CENTER))
        spinner.visibility = GONE
        // Inline status panel shared by the error and ended states; showTerminal fills in the
        // message and decides whether retry is shown.
        errorPanel.orientation = LinearLayout.HORIZONTAL
        errorPanel.tag = "player-inline-status"
        errorPanel.gravity = Gravity.CENTER
        // ARGB colour with alpha 0xE0, a nearly opaque dark grey; toInt() turns the Long literal
        // into the signed int Android expects.
        errorPanel.setBackgroundColor(0xE0202020.toInt())
        val padding = dp(12)
        // 12 dp on the sides and half that, 6 dp, above and below.
        errorPanel.setPadding(padding, padding / 2, padding, padding / 2)
        message.setTextColor(Color.WHITE)
        message.textSize = 14f
        message.maxLines = 2
        // Weight 1 with zero width lets the message take the width the retry button leaves.
        errorPanel.addView(message, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        retryButton.setText(R.string.media_retry)
        retryButton.tag = "player-retry"
        // Disabled at once so repeated presses don't start several retries; showLoading and
        // showTerminal enable it again.
        retryButton.setOnClickListener {
            retryButton.isEnabled = false
            retry()
        }
        errorPanel.addView(retryButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)))
        errorPanel.visibility = GONE
        // Placed bottom-centre, 64 dp up, so it sits above the bottom of the player with 20 dp
        // side margins.
        addView(
            errorPanel,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                leftMargin = dp(20)
                rightMargin = dp(20)
                bottomMargin = dp(64)
            },
        )

        // Replay badge in the top-right corner; updateTvModeControls sets its label and
        // visibility.
        tvModePanel.orientation = LinearLayout.HORIZONTAL
        tvModePanel.gravity = Gravity.CENTER_VERTICAL
        tvModePanel.setBackgroundColor(0xC0202020.toInt())
        tvModePanel.setPadding(dp(12), dp(4), dp(8), dp(4))
        tvModePanel.tag = "tv-archive-mode"
        tvModeLabel.setTextColor(Color.WHITE)
        tvModeLabel.textSize = 14f
        tvModePanel.addView(tvModeLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        goLiveButton.setText(R.string.media_go_live)
        goLiveButton.tag = "tv-go-live"
        goLiveButton.id = View.generateViewId()
        // The button is hidden when goLive is null, so this lambda only runs with a callback
        // present; its Boolean result is ignored.
        goLiveButton.setOnClickListener { goLive?.invoke() }
        tvModePanel.addView(goLiveButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)))
        tvModePanel.visibility = GONE
        addView(
            tvModePanel,
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                topMargin = dp(16)
                rightMargin = dp(16)
            },
        )
    }

    // Called as the host screen becomes active or inactive. It logs the change, saves progress
    // before pausing, and lets hostPolicy remember whether the engine wanted to play. On
    // reactivation, a terminal status held back while inactive is reported instead of resuming
    // playback. Does nothing after release().
    fun setHostActive(active: Boolean) {
        if (released) return
        val engine = player
        val context = submitted?.context
        diagnostics.emit(
            context,
            "host_state",
            (transportSession?.correlation() ?: emptyMap()) + mapOf(
                "host_active" to active,
                "pipeline_generation" to pipelineGeneration,
                "current_position_ms" to engine?.currentPosition,
            ),
        )
        // Runs before the pause so the saved position is the one the user last saw while the
        // engine is still current.
        if (!active) checkpoint(immediate = true)
        // retainPlayIntent reduces the engine's playWhenReady, state and error to one play intent.
        // hostPolicy gets it on every call, and the result is used only when activating.
        val shouldResume = hostPolicy.setActive(
            active,
            engine != null && PlayerSurfacePolicy.retainPlayIntent(
                engine.playWhenReady,
                engine.playbackState,
                engine.playerError != null,
            ),
        )
        if (!active) {
            engine?.pause()
        } else {
            val pending = terminalGate.resume()
            if (pending != null) {
                stateChanged(pending.first, pending.second)
            } else if (shouldResume) {
                engine?.play()
            }
        }
        // Computed after play or pause, so a freshly resumed engine may not report isPlaying yet;
        // onIsPlayingChanged updates the flag again.
        keepScreenOn = hostPolicy.keepAwake(engine?.isPlaying == true)
    }

    // Preview mode turns the view into a passive thumbnail: no controller, no focusable children,
    // smaller text and no track panels.
    fun setPreviewMode(preview: Boolean) {
        val wasPreview = previewMode
        previewMode = preview
        surface.useController = !preview
        descendantFocusability = if (preview) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
        isFocusable = !preview
        message.textSize = if (preview) 12f else 14f
        // Hides the controller whenever preview is on or the mode has just changed, so a
        // controller from the other mode never lingers.
        if (preview || wasPreview != preview) surface.hideController()
        // With a D-pad (not touch), focus goes to the surface when leaving preview or when nothing
        // inside has focus, so remote keys reach dispatchKeyEvent.
        if (!preview && !isInTouchMode && (wasPreview != preview || !hasFocus())) {
            surface.requestFocus()
        }
        if (preview) trackControls.dismiss()
        options.visibility = if (previewMode || !controllerVisible) GONE else VISIBLE
        updateTvModeControls()
    }

    // Main entry point. It handles the cases in order: terminal status, no source, the same source
    // instance, and finally a new source that starts a fresh pipeline. tvMode defaults to the
    // source's own mode, or LIVE when there is no source.
    fun update(
        source: PlaybackSource?,
        status: MediaPlaybackStatus,
        tvMode: TvPlaybackMode = source?.context?.tvMode ?: TvPlaybackMode.LIVE,
    ) {
        if (released) return
        currentTvMode = tvMode
        updateTvModeControls()
        // ERROR always stops the pipeline. ENDED stops it unless retainEndedTimeline keeps the
        // ended timeline for that live flag, in which case the player stays attached (showTerminal
        // pauses it).
        if (status == MediaPlaybackStatus.ERROR || status == MediaPlaybackStatus.ENDED) {
            analytics.terminal(status == MediaPlaybackStatus.ERROR)
            if (status != MediaPlaybackStatus.ENDED || !PlayerSurfacePolicy.retainEndedTimeline(source?.context?.knownLive)) {
                stopPipeline("terminal")
            }
            showTerminal(status)
            return
        }
        // Without a source any running pipeline is stopped. LOADING keeps the loading state, and
        // any other status clears the overlays.
        if (source == null) {
            analytics.sourceUnavailable(
                status == MediaPlaybackStatus.LOADING,
                recoveryAttempt() > 0,
            )
            if (submitted != null) stopPipeline("source_cleared")
            submitted = null
            if (status == MediaPlaybackStatus.LOADING) showLoading()
            else {
                spinner.visibility = GONE
                errorPanel.visibility = GONE
                keepScreenOn = false
            }
            return
        }
        // Repeated updates with the same instance keep the running pipeline untouched.
        if (submitted === source) return

        // Stopping first bumps pipelineGeneration, so the generation captured below belongs only
        // to this new source.
        stopPipeline("source_changed")
        submitted = source
        analytics.begin(source.analytics)
        val session = PlaybackTransportSession(source.context, diagnostics)
        transportSession = session
        progressReady = false
        progressEnded = false
        // Worked out once per source from its live flag, catch-up support and TV mode; it shows or
        // hides the fast-forward and rewind buttons.
        val seekable = PlayerSurfacePolicy.allowSeeking(
            source.context?.knownLive,
            catchupEnabled,
            source.context?.tvMode,
        )
        surface.setShowFastForwardButton(seekable)
        surface.setShowRewindButton(seekable)
        playbackStartedAt = null
        showLoading()

        val generation = pipelineGeneration
        // Network work runs off the main thread. The worker opens and prepares the first data
        // source, builds the media source, then hands over to the main thread.
        worker.execute {
            var opened: InitialMediaDataSource? = null
            try {
                PlaybackPolicy.validateUri(source.uri)
                val uri = Uri.parse(source.uri)
                val networkFactory = MediaHttpTransport.factory()
                // Every data source ExoPlayer creates later is wrapped in the same way, so
                // diagnostics see each load with this pipeline's session.
                val observedFactory = DataSource.Factory {
                    ObservedMediaDataSource(
                        networkFactory.createDataSource(),
                        source.context,
                        diagnostics,
                        session,
                        source.owner,
                    )
                }
                val initialSource = observedFactory.createDataSource()
                // Stored in initial so that a stopPipeline on the main thread can close it through
                // closeInitialAsync while the worker still holds it.
                opened = InitialMediaDataSource(
                    initialSource,
                    DataSpec.Builder().setUri(uri).build(),
                ).also { initial = it }
                // Checked before the blocking prepare so an already replaced source doesn't open
                // the stream.
                if (!isCurrent(source, generation)) {
                    session.staleCallback("prepare")
                    opened.close()
                    return@execute
                }
                // Blocks the worker. Afterwards kind, observedContainer, uri and responseHeaders
                // are read to pick the media source type and fill diagnostics.
                opened.prepare()
                // Checked again because prepare can take long enough for another update or release
                // to happen meanwhile.
                if (!isCurrent(source, generation)) {
                    session.staleCallback("prepare")
                    opened.close()
                    return@execute
                }
                // Gets both the prepared initial source and the observed factory, so playback
                // loads go through this pipeline's wrapped sources.
                val dataFactory = HandoffDataSourceFactory(uri, opened, observedFactory)
                val item = MediaItem.Builder().setUri(uri).build()
                // Load errors are not retried.
                val loadPolicy = object : DefaultLoadErrorHandlingPolicy(0) {
                    // Returning C.TIME_UNSET as the retry delay makes Media3 treat each load error
                    // as fatal, so it reaches onPlayerError and fail() and recovery is left to the
                    // host's retry.
                    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
                        C.TIME_UNSET
                }
                val mediaSource = if (opened.kind == PlaybackPolicy.Kind.HLS) {
                    HlsMediaSource.Factory(dataFactory)
                        .setLoadErrorHandlingPolicy(loadPolicy)
                        .createMediaSource(item)
                } else {
                    ProgressiveMediaSource.Factory(dataFactory)
                        .setLoadErrorHandlingPolicy(loadPolicy)
                        .createMediaSource(item)
                }
                // The lambda captures this read-only copy, since opened is a var.
                val opening = opened
                // The engine is built and used on the main thread. The third staleness check
                // covers an update or release queued on main ahead of this post.
                main.post {
                    if (!isCurrent(source, generation)) {
                        session.staleCallback("prepare")
                        // Closed on a background daemon thread, since closing may block and this
                        // runs on the main thread.
                        opening.closeAsync()
                        return@post
                    }
                    // Guards every listener callback: the pipeline must still be current and this
                    // engine must still be player. Stale callbacks are logged under the given
                    // name.
                    fun currentCallback(engine: ExoPlayer, name: String): Boolean =
                        (isCurrent(source, generation) && player === engine).also { current ->
                            if (!current) session.staleCallback(name)
                        }
                    // The ERROR status goes through terminalGate, so it is reported now or when
                    // the host becomes active. The status panel itself appears only when the host
                    // calls update with ERROR, which leads to showTerminal.
                    fun fail() {
                        if (!isCurrent(source, generation)) return
                        runningChanged(source, false)
                        stopPipeline("player_error")
                        showLoading()
                        notifyTerminal(source, MediaPlaybackStatus.ERROR)
                    }
                    fun sampleAnalytics(engine: ExoPlayer) {
                        analytics.sample(
                            engine.isPlaying,
                            engine.playbackState == Player.STATE_BUFFERING,
                            engine.playbackState == Player.STATE_READY,
                            engine.playWhenReady,
                        )
                    }
                    // Any exception while building or configuring the engine is reported as
                    // MEDIA_UNKNOWN and handled like a playback error.
                    try {
                        val engine = ExoPlayer.Builder(context).build()
                        // Assigned before the listener is added so currentCallback's player ===
                        // engine check holds from the first callback on.
                        player = engine
                        trackControls.bind(engine)
                        // true tells the toolbar a player now exists; stopPipeline sends false.
                        options.update(toolbarState, true)
                        configureToolbarFocus()
                        // Fixed fields for this pipeline, merged into every player event.
                        // item_mime_type is "unset" because the MediaItem is built without a MIME
                        // type.
                        val correlation = session.correlation() + mapOf(
                            "pipeline_generation" to generation,
                            "media_kind" to if (opening.kind == PlaybackPolicy.Kind.HLS) "hls" else "progressive",
                            "container" to opening.observedContainer,
                            "media_source" to if (opening.kind == PlaybackPolicy.Kind.HLS) {
                                "HlsMediaSource"
                            } else {
                                "ProgressiveMediaSource"
                            },
                            "item_mime_type" to "unset",
                            "source_host" to LivePlaybackDiagnostics.safeHost(opening.uri?.toString()),
                            "content_type" to LivePlaybackDiagnostics.safeContentType(
                                opening.responseHeaders
                                    .entries
                                    .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                                    ?.value
                                    ?.firstOrNull(),
                            ),
                        )
                        diagnostics.emit(source.context, "media_source", correlation)
                        // true for handleAudioFocus makes ExoPlayer request audio focus and
                        // respond to focus loss by itself.
                        engine.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                .build(),
                            true,
                        )
                        // ExoPlayer pauses when audio output becomes noisy, such as when
                        // headphones are unplugged.
                        engine.setHandleAudioBecomingNoisy(true)
                        engine.addListener(object : Player.Listener {
                            // The first rendered frame hides the spinner, and the frame is
                            // reported to analytics and to the host callback.
                            override fun onRenderedFirstFrame() {
                                if (!currentCallback(engine, "first_frame")) return
                                playbackFirstFrame()
                                analytics.firstFrame()
                                firstFrame(source)
                            }

                            // Errors are mapped to analytics codes by range and by specific Media3
                            // IO codes. For example, code 4001 becomes MEDIA_DECODER_ERROR, 3002
                            // becomes MEDIA_UNSUPPORTED, and a code matching none of the branches
                            // becomes MEDIA_UNKNOWN.
                            override fun onPlayerError(error: PlaybackException) {
                                if (!currentCallback(engine, "error")) return
                                // 4xxx codes are decoder errors, 3xxx codes are parsing errors.
                                analytics.error(
                                    when (error.errorCode) {
                                        in 4000 until 5000 -> "MEDIA_DECODER_ERROR"

                                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "MEDIA_HTTP_ERROR"

                                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "NETWORK_TIMEOUT"

                                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "NETWORK_UNAVAILABLE"

                                        in 3000 until 4000 -> "MEDIA_UNSUPPORTED"

                                        else -> "MEDIA_UNKNOWN"
                                    },
                                )
                                // Decoder-range errors are classified here as decoder_error; all
                                // others are left to LivePlaybackDiagnostics.classifyError.
                                emitPlayer(
                                    source,
                                    engine,
                                    "player_error",
                                    correlation + mapOf(
                                        "playback_error_code" to error.errorCode,
                                        "playback_error_class" to if (error.errorCode in 4000 until 5000) {
                                            "decoder_error"
                                        } else {
                                            LivePlaybackDiagnostics.classifyError(error)
                                        },
                                    ),
                                    session,
                                )
                                fail()
                            }

                            // Every state change is sampled for analytics and logged before the
                            // per-state handling.
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (!currentCallback(engine, "state")) return
                                sampleAnalytics(engine)
                                emitPlayer(source, engine, "player_state", correlation, session)
                                when (playbackState) {
                                    // The screen may sleep while buffering, and the host sees
                                    // LOADING.
                                    Player.STATE_BUFFERING -> {
                                        keepScreenOn = false
                                        playbackPresentationState(playbackState)
                                        stateChanged(source, MediaPlaybackStatus.LOADING)
                                    }

                                    // READY enables progress checkpoints and hides the status
                                    // panel. The host is told PLAYING even if playWhenReady is
                                    // false.
                                    Player.STATE_READY -> {
                                        progressReady = true
                                        playbackPresentationState(playbackState)
                                        errorPanel.visibility = GONE
                                        stateChanged(source, MediaPlaybackStatus.PLAYING)
                                    }

                                    // A known-live stream ending counts as recovery in analytics,
                                    // not as a terminal result. The completed checkpoint runs
                                    // first, while player and progressReady are still set. Setting
                                    // progressEnded before any stopPipeline makes that call's own
                                    // checkpoint return early, so no ordinary sample follows the
                                    // completed one.
                                    Player.STATE_ENDED -> {
                                        if (source.context?.knownLive == true) {
                                            analytics.recovering()
                                        } else {
                                            analytics.terminal(false)
                                        }
                                        checkpoint(immediate = true, completed = true)
                                        progressEnded = true
                                        keepScreenOn = false
                                        hostPolicy.pipelineStopped()
                                        runningChanged(source, false)
                                        // When the ended timeline is kept, the last frame stays
                                        // under the ended message. Otherwise the pipeline stops,
                                        // and a live source shows the loading state while a
                                        // non-live one shows its completion message.
                                        if (PlayerSurfacePolicy.retainEndedTimeline(source.context?.knownLive)) {
                                            showTerminal(MediaPlaybackStatus.ENDED)
                                        } else {
                                            stopPipeline("terminal")
                                            if (source.context?.knownLive == true) {
                                                showLoading()
                                            } else {
                                                showTerminal(MediaPlaybackStatus.ENDED)
                                            }
                                        }
                                        // Reported last, after the local UI reflects the end.
                                        notifyTerminal(source, MediaPlaybackStatus.ENDED)
                                    }

                                    // IDLE lets the screen sleep and hides the spinner.
                                    Player.STATE_IDLE -> {
                                        keepScreenOn = false
                                        playbackPresentationState(playbackState)
                                    }
                                }
                            }

                            // Keeps the screen awake according to hostPolicy, stamps
                            // playbackStartedAt on the first play, and tells the host the source
                            // is running only while the host is active.
                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                if (!currentCallback(engine, "playing")) return
                                sampleAnalytics(engine)
                                keepScreenOn = hostPolicy.keepAwake(isPlaying)
                                if (isPlaying && playbackStartedAt == null) {
                                    playbackStartedAt = elapsedMillis()
                                    emitPlayer(source, engine, "playback_start", correlation, session)
                                }
                                emitPlayer(source, engine, "player_sample", correlation, session)
                                runningChanged(source, isPlaying && hostPolicy.active)
                            }

                            // Every pause intent, from the user, audio focus or a noisy-audio
                            // event, saves progress at once.
                            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                                if (!currentCallback(engine, "intent")) return
                                sampleAnalytics(engine)
                                session.playIntent(playWhenReady)
                                diagnostics.emit(
                                    source.context,
                                    "play_intent",
                                    session.correlation() + mapOf(
                                        "play_when_ready" to playWhenReady,
                                        "pipeline_generation" to generation,
                                        "change_reason" to reason,
                                        "current_position_ms" to engine.currentPosition,
                                        "buffered_position_ms" to engine.bufferedPosition,
                                    ),
                                )
                                if (!playWhenReady) checkpoint(immediate = true)
                            }

                            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                                if (!currentCallback(engine, "playing")) return
                                sampleAnalytics(engine)
                                emitPlayer(source, engine, "playback_suppression", correlation, session)
                            }

                            override fun onTracksChanged(tracks: Tracks) {
                                if (!currentCallback(engine, "tracks")) return
                                emitPlayer(source, engine, "tracks", correlation, session)
                            }

                            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                                if (!currentCallback(engine, "timeline")) return
                                emitPlayer(source, engine, "timeline", correlation, session)
                            }

                            // Only user seeks are handled. A seek after the end reopens progress
                            // tracking and lets the host replay its progress state.
                            override fun onPositionDiscontinuity(
                                oldPosition: Player.PositionInfo,
                                newPosition: Player.PositionInfo,
                                reason: Int,
                            ) {
                                if (!currentCallback(engine, "seek")) return
                                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                                    diagnostics.emit(
                                        source.context,
                                        "seek",
                                        session.correlation() + mapOf(
                                            "pipeline_generation" to generation,
                                            "current_position_ms" to engine.currentPosition,
                                        ),
                                    )
                                    if (progressEnded) {
                                        progressEnded = false
                                        replayProgress?.invoke()
                                    }
                                    // Checkpoint once the seek has settled.
                                    seekTask?.let(main::removeCallbacks)
                                    // Each seek cancels the previous pending task, so only the
                                    // last seek checkpoints. For example, seeks at 0 s, 0.4 s and
                                    // 0.9 s give one checkpoint at about 1.9 s.
                                    seekTask = Runnable {
                                        if (isCurrent(source, generation)) checkpoint(immediate = true)
                                    }.also { task -> main.postDelayed(task, 1_000) }
                                }
                            }
                        })
                        // The surface shows this engine only once its listener is in place; the
                        // controller starts hidden.
                        surface.player = engine
                        surface.hideController()
                        timerControls.bind(engine, seekable)
                        // Start position in seconds. A non-LIVE TV mode uses initialOffsetSeconds
                        // clamped to 0..59, so 75 becomes 59. A known-live source starts at 0.
                        // Anything else resumes from the host's position clamped to 0..604800 s
                        // (seven days), so -5 becomes 0 and 90 becomes 90,000 ms below.
                        val startOffsetSeconds = when {
                            (source.context?.tvMode ?: TvPlaybackMode.LIVE) != TvPlaybackMode.LIVE ->
                                source.context?.initialOffsetSeconds?.coerceIn(0L, 59L) ?: 0L

                            source.context?.knownLive == true -> 0L
                            else -> resumePositionSeconds().coerceIn(0L, 604_800L)
                        }
                        engine.setMediaSource(mediaSource, startOffsetSeconds * 1_000L)
                        engine.prepare()
                        // hostPolicy decides whether a new source starts playing right away.
                        engine.playWhenReady = hostPolicy.autoplayNewSource()
                        // Periodic progress is saved only if the host gave a checkpoint callback
                        // and cloud progress is allowed. Every 10 s a checkpoint is sent only
                        // while playing, and the task stops rescheduling itself once the pipeline
                        // or engine is replaced.
                        if (
                            progressCheckpoint != null &&
                            PlayerSurfacePolicy.allowCloudProgress(
                                source.context?.knownLive,
                                source.context?.tvMode,
                            )
                        ) {
                            val task = object : Runnable {
                                override fun run() {
                                    if (!isCurrent(source, generation) || player !== engine) return
                                    if (engine.isPlaying) checkpoint(immediate = false)
                                    main.postDelayed(this, 10_000)
                                }
                            }
                            progressTask = task
                            main.postDelayed(task, 10_000)
                        }
                        // Diagnostics get a player sample every 15 s while this pipeline stays
                        // current; the task stops itself once it is stale.
                        if (diagnostics.enabled) {
                            val task = object : Runnable {
                                override fun run() {
                                    if (!isCurrent(source, generation) || player !== engine) return
                                    emitPlayer(source, engine, "player_sample", correlation, session)
                                    main.postDelayed(this, 15_000)
                                }
                            }
                            sampleTask = task
                            main.postDelayed(task, 15_000)
                        }
                    } catch (exception: Exception) {
                        analytics.error("MEDIA_UNKNOWN")
                        fail()
                    }
                }
            } catch (exception: Exception) {
                opened?.close()
                main.post {
                    if (isCurrent(source, generation)) {
                        analytics.error("MEDIA_UNKNOWN")
                        diagnostics.emit(
                            source.context,
                            "player_error",
                            session.correlation() + mapOf(
                                "pipeline_generation" to generation,
                                "playback_error_class" to LivePlaybackDiagnostics.classifyError(exception),
                            ),
                        )
                        runningChanged(source, false)
                        stopPipeline("player_error")
                        showLoading()
                        notifyTerminal(source, MediaPlaybackStatus.ERROR)
                    }
                }
            }
        }
    }

    // Reports the terminal status only when terminalGate hands it back for the current host
    // activity.
    private fun notifyTerminal(source: PlaybackSource, status: MediaPlaybackStatus) {
        terminalGate.publish(source, status, hostPolicy.active)?.let { (visibleSource, visibleStatus) ->
            stateChanged(visibleSource, visibleStatus)
        }
    }

    // Teardown order matters. Progress is saved while player is still set (runCatching keeps a
    // failing callback from aborting teardown). The generation bump then invalidates every pending
    // callback and task. Controls and surface are detached before the engine is taken out of
    // player and passed with closeInitialAsync to PlayerPipelineTeardown. Called with no pipeline,
    // it still bumps the generation and checkpoint returns early.
    private fun stopPipeline(reason: String) {
        runCatching { checkpoint(immediate = true) }
        transportSession?.stopRequested(reason)
        transportSession = null
        keepScreenOn = false
        hostPolicy.pipelineStopped()
        terminalGate.clear()
        pipelineGeneration += 1
        sampleTask?.let(main::removeCallbacks)
        sampleTask = null
        progressTask?.let(main::removeCallbacks)
        progressTask = null
        seekTask?.let(main::removeCallbacks)
        seekTask = null
        timerControls.bind(null, false)
        trackControls.bind(null)
        options.update(toolbarState, false)
        surface.player = null
        surface.hideController()
        val engine = player.also { player = null }
        PlayerPipelineTeardown.close(engine, ::closeInitialAsync)
        progressReady = false
    }

    // Saves progress only with a callback, an engine, a pipeline that has reached READY and a
    // source that allows cloud progress. After the end, only completed samples pass. Position is
    // clamped to 0..604800 s; duration is null unless it lies in 1..604800 s. For example,
    // position 125,400 ms gives 125 s, while a C.TIME_UNSET duration divides to a negative number
    // and becomes null.
    private fun checkpoint(immediate: Boolean, completed: Boolean = false) {
        val checkpoint = progressCheckpoint ?: return
        val engine = player ?: return
        if (
            !progressReady ||
            !PlayerSurfacePolicy.allowCloudProgress(submitted?.context?.knownLive, submitted?.context?.tvMode) ||
            (progressEnded && !completed)
        ) return
        val positionSeconds = (engine.currentPosition / 1_000L).coerceIn(0L, 7L * 86_400L)
        val durationSeconds = (engine.duration / 1_000L).takeIf { it in 1L..7L * 86_400L }
        checkpoint(ProgressSample(positionSeconds, durationSeconds, completed), immediate)
    }

    // Re-enables retry and hides the status panel. The spinner follows the current engine state,
    // so with no engine yet (IDLE) it stays hidden until buffering starts.
    private fun showLoading() {
        retryButton.isEnabled = true
        errorPanel.visibility = GONE
        playbackPresentationState(player?.playbackState ?: Player.STATE_IDLE)
    }

    // The spinner shows only for STATE_BUFFERING; every other state hides it.
    internal fun playbackPresentationState(state: Int) {
        spinner.visibility = if (state == Player.STATE_BUFFERING) VISIBLE else GONE
    }

    internal fun playbackFirstFrame() {
        spinner.visibility = GONE
    }

    // True only while the view is unreleased, no stop has happened since generation was captured,
    // and source is still the submitted instance.
    private fun isCurrent(source: PlaybackSource, generation: Long): Boolean =
        !released && pipelineGeneration == generation && submitted === source

    // Monotonic clock, not wall time, so elapsed fields are unaffected by clock changes.
    private fun elapsedMillis(): Long = System.nanoTime() / 1_000_000L

    // Returns at once when diagnostics are off, so callers need not check. Negative engine times
    // such as C.TIME_UNSET are logged as null.
    private fun emitPlayer(
        source: PlaybackSource,
        engine: ExoPlayer,
        event: String,
        sourceFields: Map<String, Any?>,
        session: PlaybackTransportSession,
    ) {
        if (!diagnostics.enabled) return
        val now = elapsedMillis()
        val hlsManifest = engine.currentManifest as? HlsManifest
        val hlsPlaylist = hlsManifest?.mediaPlaylist
        val progressiveEvidence = session.playerFields()
        diagnostics.emit(
            source.context,
            event,
            sourceFields + progressiveEvidence + mapOf(
                "player_state" to when (engine.playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "unknown"
                },
                "known_live" to (source.context?.knownLive == true),
                "is_live" to engine.isCurrentMediaItemLive,
                "is_dynamic" to engine.isCurrentMediaItemDynamic,
                "is_playing" to engine.isPlaying,
                "is_loading" to engine.isLoading,
                "play_when_ready" to engine.playWhenReady,
                "playback_suppression_reason" to engine.playbackSuppressionReason,
                "duration_ms" to engine.duration.takeIf { it >= 0 },
                "current_position_ms" to engine.currentPosition.takeIf { it >= 0 },
                "buffered_position_ms" to engine.bufferedPosition.takeIf { it >= 0 },
                "elapsed_since_resolve_ms" to source.context?.let { (now - it.resolvedAtElapsedMs).coerceAtLeast(0L) },
                "elapsed_since_playback_start_ms" to playbackStartedAt?.let { (now - it).coerceAtLeast(0L) },
                "recovery_attempt" to recoveryAttempt(),
                "video_mime_type" to LivePlaybackDiagnostics.safeContentType(engine.videoFormat?.sampleMimeType),
                "audio_mime_type" to LivePlaybackDiagnostics.safeContentType(engine.audioFormat?.sampleMimeType),
                "hls_end_tag" to hlsPlaylist?.hasEndTag,
                "hls_playlist_type" to hlsPlaylist?.playlistType,
                "classification" to when {
                    // Only ENDED gets a classification. Evidence is checked in order: an HLS end
                    // tag, then an incomplete progressive EOF, then a complete progressive EOF,
                    // and otherwise no transport evidence.
                    engine.playbackState != Player.STATE_ENDED -> null
                    hlsPlaylist != null && hlsPlaylist.hasEndTag -> "hls_end_tag_observed"
                    sourceFields["media_kind"] == "progressive" && progressiveEvidence["source_eof_incomplete"] == true ->
                        "premature_source_eof"
                    sourceFields["media_kind"] == "progressive" && progressiveEvidence["source_eof"] == true ->
                        "progressive_source_eof"
                    else -> "ended_without_transport_evidence"
                },
            ),
        )
    }

    // Shows the status panel for ERROR or ENDED. An ERROR outside LIVE mode reads as replay
    // unavailable. ENDED reads as complete only when knownLive is false, and a null or true
    // knownLive reads as ended. Any other ERROR shows the generic error. Retry appears only for
    // errors, and with a D-pad it takes focus. A kept ended timeline is paused.
    private fun showTerminal(status: MediaPlaybackStatus) {
        keepScreenOn = false
        spinner.visibility = GONE
        message.setText(
            when {
                status == MediaPlaybackStatus.ERROR && currentTvMode != TvPlaybackMode.LIVE -> R.string.media_replay_unavailable
                status == MediaPlaybackStatus.ENDED && submitted?.context?.knownLive == false -> R.string.media_playback_complete
                status == MediaPlaybackStatus.ENDED -> R.string.media_playback_ended
                else -> R.string.media_playback_error
            },
        )
        retryButton.visibility = if (status == MediaPlaybackStatus.ERROR) VISIBLE else GONE
        retryButton.isEnabled = true
        errorPanel.visibility = VISIBLE
        if (!previewMode && !isInTouchMode && status == MediaPlaybackStatus.ERROR) {
            retryButton.requestFocus()
        }
        player?.pause()
        // terminal = true keeps the replay badge visible even while the controller is hidden.
        updateTvModeControls(terminal = true)
    }

    // The badge reads "from start" in START_OVER and "replay" otherwise. Go-live appears in
    // START_OVER, or in ARCHIVE only for Stalker-protocol sources, and in both cases only when
    // goLive exists. The badge is hidden in preview and in LIVE mode, and otherwise needs the
    // controller visible or a terminal state.
    private fun updateTvModeControls(terminal: Boolean = false) {
        tvModeLabel.setText(
            if (currentTvMode == TvPlaybackMode.START_OVER) R.string.media_playback_from_start else R.string.media_playback_replay,
        )
        val supportsReturnToLive = currentTvMode == TvPlaybackMode.START_OVER ||
            (currentTvMode == TvPlaybackMode.ARCHIVE && submitted?.context?.protocol == MediaProtocol.STALKER)
        goLiveButton.visibility = if (supportsReturnToLive && goLive != null) VISIBLE else GONE
        tvModePanel.visibility = if (previewMode || currentTvMode == TvPlaybackMode.LIVE || (!controllerVisible && !terminal)) {
            GONE
        } else {
            VISIBLE
        }
    }

    // A second call does nothing. The analytics stop reason is "background" only for that exact
    // reason string; any other reason counts as a user stop. Pipeline teardown comes before
    // releasing the controls, and queued worker tasks exit through isCurrent once released is
    // true.
    fun release(reason: String = "released") {
        if (released) return
        released = true
        analytics.stop(if (reason == "background") "background" else "user_stop")
        keepScreenOn = false
        stopPipeline(reason)
        timerControls.release()
        trackControls.release()
        worker.shutdown()
        submitted = null
    }

    // Stores the state so it survives later pipeline changes; the toolbar is enabled only while an
    // engine exists.
    fun setToolbarState(state: PlayerToolbarState) {
        toolbarState = state
        options.update(state, player != null)
        configureToolbarFocus()
    }

    // Returns true when something was closed: an open track panel first, otherwise the visible
    // controller, after which focus goes back to the surface. Returns false when nothing was open.
    fun dismissControls(): Boolean {
        if (trackControls.dismissIfShowing()) return true
        if (!previewMode && controllerVisible) {
            surface.hideController()
            surface.requestFocus()
            return true
        }
        return false
    }

    // Prefers the seek bar when it is shown, enabled and focusable and the source allows seeking,
    // and otherwise falls back to play/pause if it is shown and enabled. Returns null when neither
    // qualifies.
    private fun transportTarget(): View? {
        val seek = surface.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
        if (
            seek != null && seek.isShown && seek.isEnabled && seek.isFocusable &&
            PlayerSurfacePolicy.allowSeeking(
                submitted?.context?.knownLive,
                catchupEnabled,
                submitted?.context?.tvMode,
            )
        ) return seek
        return surface.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)
            ?.takeIf { it.isShown && it.isEnabled }
    }

    // Falls back to the surface when no transport view can take focus.
    private fun focusTransport() {
        transportTarget()?.requestFocus() ?: surface.requestFocus()
    }

    // Rebuilds downward focus links. With the seek bar as target, the transport buttons lead down
    // to it and it leads to the first toolbar action. Otherwise the buttons lead straight to the
    // toolbar.
    private fun configureToolbarFocus() {
        val firstOption = options.firstActionId()
        val target = transportTarget()
        // Down from the transport buttons goes to the seek bar when it is the transport target,
        // otherwise to the options toolbar.
        listOf(
            androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_ffwd,
            androidx.media3.ui.R.id.exo_rew,
        ).forEach { id ->
            surface.findViewById<View>(id)?.nextFocusDownId = target
                ?.takeIf { it.id == androidx.media3.ui.R.id.exo_progress }
                ?.id
                ?: firstOption
        }
        surface.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.nextFocusDownId = firstOption
    }

    // Re-applies the 5 s hide timeout on any focus change in the window, including moves inside
    // the options toolbar.
    private val toolbarFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        surface.controllerShowTimeoutMs = 5_000
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on attach and removed on detach, so the listener never outlives the window's tree
        // observer.
        viewTreeObserver.addOnGlobalFocusChangeListener(toolbarFocusListener)
    }

    override fun onDetachedFromWindow() {
        // Drops any half-finished reveal sequence so it can't swallow keys after reattaching.
        revealControlsKey.cancel()
        viewTreeObserver.removeOnGlobalFocusChangeListener(toolbarFocusListener)
        super.onDetachedFromWindow()
    }

    // Order matters. Zap and reveal continuations come first. A hidden controller is then revealed
    // by an activation key, or by DPAD_DOWN when liveNavigation is false. While the controller is
    // visible, key presses renew it, BACK dismisses it on release, and DPAD_DOWN from the surface
    // moves into the toolbar. Special keys open tracks or zap, and timer presentation may block
    // the key before normal dispatch.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (zapKeys.continueKeyEvent(event)) return true
        // liveNavigation is true only in LIVE mode, and then when liveNavigationAvailable says so; when
        // that callback is null, it falls back to whether the source is known live.
        val liveNavigation = currentTvMode == TvPlaybackMode.LIVE &&
            (liveNavigationAvailable?.invoke() ?: submitted?.context?.knownLive == true)
        // While the controller is hidden, an activation key only reveals it.
        if (revealControlsKey.continueKeyEvent(event)) return true
        if (
            !released && !previewMode && !controllerVisible && DpadActivationKey.isActivation(event.keyCode)
        ) {
            // The controller appears through the reveal callback, and the rest of the key sequence
            // is swallowed by continueKeyEvent above.
            return revealControlsKey.onKeyEvent(event) {
                if (!released && !previewMode) {
                    surface.showController()
                    surface.requestFocus()
                }
            }
        }
        // Both the down and up events are consumed, but only the first, uncancelled press reveals
        // the controller.
        if (!released && !previewMode && !controllerVisible && !liveNavigation && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !event.isCanceled) {
                surface.showController()
                surface.requestFocus()
            }
            return true
        }
        if (!released && !previewMode && controllerVisible && event.action == KeyEvent.ACTION_DOWN && !event.isCanceled) {
            // Each key press while the controller is visible restarts its hide timeout.
            surface.showController()
        }
        // Any new key press ends a pending reveal sequence.
        if (event.action == KeyEvent.ACTION_DOWN) revealControlsKey.cancel()
        // BACK is consumed on both down and up so the host doesn't also handle it while controls
        // are open.
        if (!released && !previewMode && controllerVisible && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) dismissControls()
            return true
        }
        // Only when focus is on the surface, on this view or nowhere; DPAD_DOWN from the transport
        // buttons keeps its nextFocusDown links.
        if (!released && !previewMode && controllerVisible && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (findFocus() === surface || findFocus() === this || findFocus() == null)) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) options.focusFirst()
            return true
        }
        val specialKey = if (released) null else FullscreenKeyPolicy.action(previewMode, liveNavigation, controllerVisible, event.keyCode)
        // TRACKS always opens the track panel. Channel actions are handled only when zapChannel
        // exists: PREVIOUS_CHANNEL zaps by -1 and any other channel action by +1, with zapKeys
        // handling the key sequence.
        if (specialKey != null && (specialKey == FullscreenKeyAction.TRACKS || zapChannel != null)) {
            if (specialKey == FullscreenKeyAction.TRACKS) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !event.isCanceled) trackControls.showPanel()
                return true
            }
            return zapKeys.onKeyEvent(event) { zapChannel?.invoke(if (specialKey == FullscreenKeyAction.PREVIOUS_CHANNEL) -1 else 1) }
        }
        // Keys that LiveTimerPresentation blocks for this player and seeking permission are
        // consumed without reaching the controller.
        if (LiveTimerPresentation.blocksKey(
                player,
                PlayerSurfacePolicy.allowSeeking(submitted?.context?.knownLive, catchupEnabled, submitted?.context?.tvMode),
                event.keyCode,
            )
        ) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        // Losing window focus cancels a reveal sequence whose key release may never arrive.
        if (!hasWindowFocus) revealControlsKey.cancel()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    // Clears the field before closing, so a second call finds null and does not close the same
    // source twice.
    private fun closeInitialAsync() {
        initial?.also { initial = null }?.closeAsync()
    }

    // Rounds to the nearest pixel; for example, 12 dp at density 2.625 is 31.5 + 0.5, which gives
    // 32.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    // Closes on a new daemon thread so a blocking close never stalls the caller and the thread
    // does not keep the JVM alive.
    private fun InitialMediaDataSource.closeAsync() {
        Thread { close() }.apply {
            name = "live-media-close"
            isDaemon = true
        }.start()
    }

}
