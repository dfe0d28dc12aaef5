/*
 * The app's only activity. It takes its components from PocApplication and shows one screen at a
 * time, built in code, chosen by DesignPresentation.route over the last session state: a progress
 * or retry view while the session is restored, the sign-in view (or RegistrationScreen), the
 * access list, then the service home of the opened access and, once a section is opened, the
 * media screen. The support chat can stand over the access list and the home. ServiceNavigation
 * takes the back key and the access changes, and the last media context is saved on pause.
 * Screens are rebuilt only when the shown screen changes; otherwise they are updated in place.
 */
package biz.alvavan.universalplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import biz.alvavan.universalplayer.account.AccessSelectorScreen
import biz.alvavan.universalplayer.account.AccountStateController
import biz.alvavan.universalplayer.account.AccountWidgets
import biz.alvavan.universalplayer.account.LoginFlowController
import biz.alvavan.universalplayer.account.ProductLinks
import biz.alvavan.universalplayer.account.RegistrationScreen
import biz.alvavan.universalplayer.account.ServiceHomeScreen
import biz.alvavan.universalplayer.account.SignInScreen
import biz.alvavan.universalplayer.account.SupportScreen
import biz.alvavan.universalplayer.account.accountErrorResource
import biz.alvavan.universalplayer.design.DesignActions
import biz.alvavan.universalplayer.design.DesignBackdrop
import biz.alvavan.universalplayer.design.DesignPresentation
import biz.alvavan.universalplayer.design.DesignRoute
import biz.alvavan.universalplayer.design.PlaceholderAction
import biz.alvavan.universalplayer.design.ServiceSkins
import biz.alvavan.universalplayer.design.SessionDiagnosticPresentation
import biz.alvavan.universalplayer.design.SkinPalette
import biz.alvavan.universalplayer.design.DeviceKind
import biz.alvavan.universalplayer.media.design.MediaDesignScreen
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.design.MediaSkins
import biz.alvavan.universalplayer.media.design.ServiceShellActions
import biz.alvavan.universalplayer.media.player.LivePlayerView
import biz.alvavan.universalplayer.media.player.PlayerToolbarState
import biz.alvavan.universalplayer.media.library.LibraryEpisode
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.ui.AppLanguage
import biz.alvavan.universalplayer.ui.ConnectivityState
import biz.alvavan.universalplayer.ui.LastContextStore
import biz.alvavan.universalplayer.ui.ServiceNavigation
import biz.alvavan.universalplayer.ui.VideoWindowPolicy
import biz.alvavan.universalplayer.updates.UpdateController
import biz.alvavan.universalplayer.updates.UpdatePrompt
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class MainActivity : Activity() {
    private val app get() = application as PocApplication
    private lateinit var root: FrameLayout
    private lateinit var contexts: LastContextStore
    private lateinit var navigation: ServiceNavigation
    private lateinit var updates: UpdateController
    private lateinit var updateWorker: ExecutorService
    private var ui = SessionController.UiState()
    /** Names the screen on display; a different name rebuilds it. */
    private var shown: String? = null
    private var registering = false
    private var supportOpen = false
    /** The live player, standing over the media screen while a channel plays. */
    private var player: LivePlayerView? = null
    private val refresh: () -> Unit = { render() }
    private val session = SessionController.Observer { state ->
        ui = state
        app.support.bind()
        navigation.reconcile(state)
        render()
    }
    private val connectivity = ConnectivityState { online ->
        app.search.setOffline(!online)
        app.progress.setOnline(online)
    }
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread { connectivity.update(true) }
        override fun onLost(network: Network) = runOnUiThread { connectivity.update(false) }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
        contexts = LastContextStore(this)
        navigation = ServiceNavigation(
            app.mediaDesign,
            LibraryBackAction(app.library),
            app.controller::backToAccesses,
            LastContextLoader(contexts),
            AccessContextLoader(contexts),
        )
        updateWorker = Executors.newSingleThreadExecutor { Thread(it, "updates") }
        updates = UpdateController(this, updateWorker, mainExecutor, safeHome = { !mediaOpen() })
        updates.listener = UpdatePrompt(this, updates)
        ui = app.controller.state
        app.controller.observe(session)
        app.loginFlow.observe(refresh)
        app.registration.observe(refresh)
        app.support.observe(refresh)
        app.accountState.observe(refresh)
        app.mediaDesign.observe(refresh)
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network)
        render()
    }

    override fun onStart() {
        super.onStart()
        app.analytics.foreground(true)
        app.deviceIdentityForeground(true)
        app.support.setForeground(true)
        app.accountState.setForeground(true)
        app.progress.setForeground(true)
        player?.setHostActive(true)
        updates.check(false)
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
    }

    override fun onPause() {
        navigation.contextToSave()?.let(contexts::save)
        super.onPause()
    }

    override fun onStop() {
        player?.setHostActive(false)
        app.analytics.foreground(false)
        app.deviceIdentityForeground(false)
        app.support.setForeground(false)
        app.accountState.setForeground(false)
        app.progress.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        app.controller.removeObserver(session)
        app.loginFlow.removeObserver(refresh)
        app.registration.removeObserver(refresh)
        app.support.removeObserver(refresh)
        app.accountState.removeObserver(refresh)
        app.mediaDesign.removeObserver(refresh)
        if (supportOpen) app.support.setVisible(false)
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network)
        player?.release()
        updates.cancel()
        updateWorker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val handled = when {
            supportOpen -> true.also { closeSupport() }
            player != null -> true.also { if (player?.dismissControls() != true) app.mediaDesign.suspendPlayback() }
            registering || app.loginFlow.state.stage == LoginFlowController.Stage.REGISTER -> true.also { leaveRegistration() }
            !ui.loggedIn -> app.loginFlow.back()
            else -> navigation.back(ui)
        }
        @Suppress("DEPRECATION")
        if (!handled) super.onBackPressed()
    }

    /** Opens a favorite's channel or library item; the favorites section joins it. */
    internal fun openFavorite(key: String) = Unit

    /** Starts a movie (null) or an episode of the library item on display; the library screen joins it. */
    internal fun prepareLibraryPlayback(episode: LibraryEpisode?) = Unit

    internal fun openAccessSelector() {
        navigation.myAccess(ui)
    }

    /** The password recovery page in a browser, or a message when no browser can open it. */
    internal fun openRecovery() {
        try {
            val link = ProductLinks.recovery(BuildConfig.PRODUCT_RECOVERY_URL)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.account_browser_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    internal fun openSupport() {
        if (!ui.loggedIn) return
        supportOpen = true
        app.support.bind()
        app.support.setVisible(true)
        render()
    }

    /** Opens a search result's channel or library item; the search section joins it. */
    internal fun openSearchResult(document: SearchDocument) = Unit

    /** Lists the items to resume; the continue-watching view joins it. */
    internal fun showContinueWatching() = Unit

    /** The sign-in and session storage diagnostic of debug builds. */
    internal fun showDiagnostics() {
        val text = SessionDiagnosticPresentation.text(ui, BuildConfig.DEBUG, AppLanguage.current(this) == "fr") ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.tester_diagnostics)
            .setMessage(text)
            .setPositiveButton(R.string.tester_close, null)
            .show()
    }

    /** Stars or unstars the library item that the player shows; the library player joins it. */
    internal fun toggleLibraryPlayerFavorite() = Unit

    private fun render() {
        val route = DesignPresentation.route(ui)
        if (route != DesignRoute.LOGIN) registering = false
        if (!ui.loggedIn && supportOpen) {
            supportOpen = false
            app.support.setVisible(false)
        }
        val flow = app.loginFlow.state
        val access = ui.selectedAccess
        val skin = ServiceSkins.palette(this, ServiceSkins.forServiceKey(access?.serviceKey.orEmpty()))
        val layout = DesignPresentation.layout(
            isTelevision = getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION,
            isTouchDevice = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
            smallestWidthDp = resources.configuration.smallestScreenWidthDp,
            widthDp = resources.configuration.screenWidthDp,
            heightDp = resources.configuration.screenHeightDp,
        )
        VideoWindowPolicy.orientation(layout.kind, mediaOpen(), livePlaying()).let { if (it != requestedOrientation) requestedOrientation = it }
        val message = DesignPresentation.statusText(ui, this)
        when {
            supportOpen -> show("support", skin) { SupportScreen(this, skin, app.support, ::closeSupport) }.update()
            route == DesignRoute.CONNECTING -> show("connecting:${ui.busy}", skin) { connecting(skin) }
            route == DesignRoute.LOGIN && (registering || flow.stage == LoginFlowController.Stage.REGISTER) ->
                show("register:$registering", skin) {
                    RegistrationScreen(
                        this, skin, app.registration, AppLanguage.current(this), ::leaveRegistration,
                        SecondOpenRecoveryAction(this), if (registering) "" else flow.email,
                    )
                }.update()
            route == DesignRoute.LOGIN -> show("login", skin) { SignInScreen(this, skin, actions(), AppLanguage.current(this)) }
                .update(actions(), flow, ui.busy, flow.error?.let { getString(accountErrorResource(it)) } ?: message)
            route == DesignRoute.SELECTION -> show("selection", skin) { AccessSelectorScreen(this, skin, actions()) }
                .update(actions(), ui, message, navigation.selectorFocusAccessId(ui))
            // The media screen takes the root once a section is open.
            mediaOpen() -> show("media:${app.mediaDesign.state?.section}", skin) {
                MediaDesignScreen(
                    this, app.mediaDesign, MediaSkins.palette(this, ServiceSkins.forServiceKey(access?.serviceKey.orEmpty())),
                    layout.kind != DeviceKind.TV, OpenAccessSelector(this),
                )
            }.update()
            access != null -> show("home:${access.accessId}", skin) {
                ServiceHomeScreen(
                    this, skin,
                    ServiceShellActions(
                        renew = { actions().placeholder(PlaceholderAction.RENEW) },
                        support = OpenSupportAction(this),
                        myAccess = OpenAccessSelector(this),
                    ),
                    { section -> if (app.mediaDesign.state != null || navigation.openMenu(ui)) app.mediaDesign.chooseSection(section) },
                    layout.landscapeDetail,
                    app.mediaDesign.state?.section?.let { "section:$it" },
                )
            }.update(actions(), access, ui.media, message)
        }
        livePlayer()
    }

    private inline fun <reified T : View> show(key: String, skin: SkinPalette, create: () -> T): T {
        if (key != shown) {
            shown = key
            root.removeAllViews()
            root.background = DesignBackdrop(skin, resources.displayMetrics.density)
            root.addView(create())
        }
        return root.getChildAt(0) as T
    }

    /** Restoring: a progress while busy, then the retry that restoreSession accepts after a failure. */
    private fun connecting(skin: SkinPalette): View = LinearLayout(this).apply {
        val w = AccountWidgets(context, skin)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        if (ui.busy) {
            addView(ProgressBar(context))
            addView(w.label(getString(R.string.session_connecting)))
        } else {
            addView(w.label(getString(R.string.session_retry_message)))
            addView(w.button(R.string.session_retry) { app.controller.restoreSession() })
        }
    }

    private fun mediaOpen(): Boolean =
        ui.selectedAccess != null && app.mediaDesign.state?.menuOpen == false

    private fun actions(): DesignActions {
        val account = app.accountState.state
        val support = app.support.state
        return DesignActions(
            login = { identifier, password -> app.controller.login(identifier, password) },
            select = { app.controller.selectAccess(it) },
            reload = { app.controller.reloadAccesses() },
            back = { navigation.myAccess(ui) },
            logout = {
                contexts.clear()
                app.loginFlow.clear()
                app.controller.logout()
            },
            watch = { navigation.openMenu(ui) },
            placeholder = { Toast.makeText(this, DesignPresentation.placeholder(it, this), Toast.LENGTH_SHORT).show() },
            language = { if (AppLanguage.set(this, it)) recreate() },
            diagnostics = ShowDiagnosticsAction(this),
            signup = {
                app.registration.clear()
                registering = true
                render()
            },
            forgot = OpenRecoveryAction(this),
            support = OpenSupportAction(this),
            supportRetry = RefreshSupportSummaryAction(app.support),
            supportAvailable = support.available == true,
            supportFailed = support.available != true && support.error != null,
            verificationNotice = account.emailVerificationRequired == true,
            verificationSending = account.resending,
            verificationMessage = account.resendOutcome?.let {
                getString(
                    when (it) {
                        AccountStateController.ResendOutcome.ACCEPTED -> R.string.account_verification_resent
                        AccountStateController.ResendOutcome.RATE_LIMITED -> R.string.account_rate_limited
                        AccountStateController.ResendOutcome.UNAVAILABLE -> R.string.account_unavailable
                    },
                )
            },
            resendVerification = { app.accountState.resendVerification() },
            checkUpdates = { updates.check(true) },
            orient = { app.loginFlow.next(it) },
            editEmail = { app.loginFlow.back() },
            classicLogin = app.loginFlow::classic,
            emailDraft = app.loginFlow::draft,
        )
    }

    private fun closeSupport() {
        supportOpen = false
        app.support.setVisible(false)
        render()
    }

    /** Back to the sign-in view; clear() notifies, so the screen follows. */
    private fun leaveRegistration() {
        registering = false
        if (app.loginFlow.state.stage == LoginFlowController.Stage.REGISTER) app.loginFlow.back()
        app.registration.clear()
    }

    /** The live player shows: a channel plays in the open live section. */
    private fun livePlaying(): Boolean =
        mediaOpen() && app.mediaDesign.state?.let { it.playerChannelId != null && it.section == MediaSection.LIVE } == true

    /** The live player while a channel plays in the live section, joined to the controller's reporters. */
    private fun livePlayer() {
        val media = app.mediaDesign
        val state = media.state
        if (state == null || !livePlaying()) {
            player?.let {
                root.removeView(it)
                it.release()
            }
            player = null
            return
        }
        val view = player ?: LivePlayerView(
            this,
            catchupEnabled = media.catchupPlaybackAvailable,
            stateChanged = { source, status -> if (source != null) PlaybackStateReporter(media)(source, status) },
            back = { media.suspendPlayback() },
            runningChanged = PlaybackRunningReporter(media),
            diagnostics = app.liveDiagnostics,
            recoveryAttempt = { media.playbackRecoveryAttempt },
            retry = { media.retry() },
            zapChannel = ChannelZapper(media),
            onFavorite = { media.playingChannelId?.let(media::toggleFavorite) },
            onToggleLock = { media.playingChannelId?.let(media::requestToggleChannelLock) },
            firstFrame = FirstFrameReporter(media),
            goLive = GoLiveAction(media),
            analyticsObserver = app.analytics.playerObserver(app.controller.accountEpoch()),
        ).also {
            player = it
            it.setHostActive(true)
        }
        if (view.parent == null) {
            root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            view.setPreviewMode(false)
            view.requestFocus()
        }
        val playing = media.playingChannelId
        view.setToolbarState(
            PlayerToolbarState(
                favorite = playing != null && playing in state.favorites,
                favoriteAvailable = playing != null,
                liveLocked = playing?.takeIf { media.parentalAvailable }?.let(media::isChannelLocked),
            ),
        )
        view.update(media.playback, media.playbackStatus, media.tvPlaybackMode)
    }
}
