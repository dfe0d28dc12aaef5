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
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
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
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.design.DesignActions
import biz.alvavan.universalplayer.design.DesignBackdrop
import biz.alvavan.universalplayer.design.DesignPresentation
import biz.alvavan.universalplayer.design.DesignRoute
import biz.alvavan.universalplayer.design.DeviceKind
import biz.alvavan.universalplayer.design.PlaceholderAction
import biz.alvavan.universalplayer.design.ServiceSkins
import biz.alvavan.universalplayer.design.SessionDiagnosticPresentation
import biz.alvavan.universalplayer.design.SkinId
import biz.alvavan.universalplayer.design.SkinPalette
import biz.alvavan.universalplayer.media.design.MediaDesignScreen
import biz.alvavan.universalplayer.media.design.MediaSection
import biz.alvavan.universalplayer.media.design.MediaSkins
import biz.alvavan.universalplayer.media.design.ServiceShellActions
import biz.alvavan.universalplayer.media.favorites.FavoriteItem
import biz.alvavan.universalplayer.media.favorites.FavoriteKind
import biz.alvavan.universalplayer.media.library.LibraryAdapterFactory
import biz.alvavan.universalplayer.media.library.LibraryArtworkView
import biz.alvavan.universalplayer.media.library.LibraryConnectionIdentity
import biz.alvavan.universalplayer.media.library.LibraryController
import biz.alvavan.universalplayer.media.library.LibraryEpisode
import biz.alvavan.universalplayer.media.library.LibraryItem
import biz.alvavan.universalplayer.media.library.LibraryKind
import biz.alvavan.universalplayer.media.library.LibraryMetadata
import biz.alvavan.universalplayer.media.library.LibraryScreen
import biz.alvavan.universalplayer.media.library.LibraryStorageFailure
import biz.alvavan.universalplayer.media.library.StalkerLibraryAdapter
import biz.alvavan.universalplayer.media.live.LiveAdapterFactory
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.media.player.LivePlayerView
import biz.alvavan.universalplayer.media.player.PlayerToolbarState
import biz.alvavan.universalplayer.media.progress.PreparedProgress
import biz.alvavan.universalplayer.media.progress.ProgressItem
import biz.alvavan.universalplayer.media.search.SearchDocument
import biz.alvavan.universalplayer.media.search.SearchGateway
import biz.alvavan.universalplayer.media.search.SearchKind
import biz.alvavan.universalplayer.parental.AdultProtectionStatus
import biz.alvavan.universalplayer.parental.ImmediatePinTransformationMethod
import biz.alvavan.universalplayer.parental.PinResult
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.ui.AppLanguage
import biz.alvavan.universalplayer.ui.ConnectivityState
import biz.alvavan.universalplayer.ui.FavoritesScreen
import biz.alvavan.universalplayer.ui.LastContextStore
import biz.alvavan.universalplayer.ui.LocalSearchDebouncer
import biz.alvavan.universalplayer.ui.SearchScreen
import biz.alvavan.universalplayer.ui.SearchTask
import biz.alvavan.universalplayer.ui.ServiceNavigation
import biz.alvavan.universalplayer.ui.VideoWindowPolicy
import biz.alvavan.universalplayer.updates.UpdateController
import biz.alvavan.universalplayer.updates.UpdatePrompt
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps its view state in a few fields that render reads on every pass: ui is the last session
 * snapshot, registering and supportOpen are local overlays on it, and shown together with the
 * root's first child decides whether show builds a new screen or hands back the one already
 * attached.
 */
internal class MainActivity : Activity() {
    /**
     * Casts the application on each access, so it throws a ClassCastException if the application
     * object is not a PocApplication.
     */
    private val app get() = application as PocApplication
    /**
     * Holds the screen built by show as its first child; the live player, when one plays, is added
     * after it and so draws on top.
     */
    private lateinit var root: FrameLayout
    private lateinit var contexts: LastContextStore
    private lateinit var navigation: ServiceNavigation
    private lateinit var updates: UpdateController
    /**
     * Single-thread executor on which the update controller runs its work; it is shut down in
     * onDestroy, after the update check is cancelled.
     */
    private lateinit var updateWorker: ExecutorService
    /**
     * Starts as an empty default, is copied from the controller in onCreate, and is then replaced
     * by each session callback before render runs.
     */
    private var ui = SessionController.UiState()
    /** Names the screen on display; a different name rebuilds it. */
    private var shown: String? = null
    /**
     * Set by the signup action and cleared by leaveRegistration and by render whenever the route
     * is no longer LOGIN; while set, the registration screen opens with an empty email instead of
     * the sign-in flow's draft.
     */
    private var registering = false
    /**
     * True while the support chat covers the screen; render forces it back to false, and hides the
     * support view, as soon as the session is logged out.
     */
    private var supportOpen = false
    /** The live player, standing over the media screen while a channel plays. */
    private var player: LivePlayerView? = null
    /**
     * Held in one field so that the same instance is given to every observe call and later to the
     * matching removeObserver call.
     */
    private val refresh: () -> Unit = { render() }
    /**
     * The order matters here: the state is stored first, support and favorites are bound to it,
     * and navigation reconciles with it, so that render then reads an up-to-date navigation, for
     * example when it asks for the selector's focused access.
     */
    private val session = SessionController.Observer { state ->
        ui = state
        app.support.bind()
        app.favorites.bindAuthorization(app.controller, state.media)
        navigation.reconcile(state)
        render()
    }
    /**
     * Turns the online flag into the search's offline flag (inverted) and the progress tracker's
     * online flag.
     */
    private val connectivity = ConnectivityState { online ->
        app.search.setOffline(!online)
        app.progress.setOnline(online)
    }
    /**
     * The callbacks are posted to the main thread with runOnUiThread, because ConnectivityManager
     * delivers them on its own background thread and the search and progress objects are otherwise
     * used from the UI thread.
     */
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread { connectivity.update(true) }
        override fun onLost(network: Network) = runOnUiThread { connectivity.update(false) }
    }

    /**
     * Wraps the base context before it is attached, so that resources resolve in the language
     * chosen in AppLanguage; the language action calls recreate, which runs this wrapping again
     * with the new choice.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    /**
     * Builds the fixed parts first and registers observers afterwards: navigation must exist
     * before observe(session), because the session observer calls navigation.reconcile whenever it
     * fires, and ui is copied from the controller so that the first render already has a real
     * state.
     */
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
        // The thread is named "updates" so it can be told apart from other threads.
        updateWorker = Executors.newSingleThreadExecutor { Thread(it, "updates") }
        // safeHome reports false while the media screen is open, so the update controller can tell
        // whether the user is on a home screen or watching.
        updates = UpdateController(this, updateWorker, mainExecutor, safeHome = { !mediaOpen() })
        updates.listener = UpdatePrompt(this, updates)
        ui = app.controller.state
        app.controller.observe(session)
        app.loginFlow.observe(refresh)
        app.registration.observe(refresh)
        app.support.observe(refresh)
        app.accountState.observe(refresh)
        app.mediaDesign.observe(refresh)
        // Both the media design and the library route their PIN requests to the same dialog; the
        // handlers are set back to null in onDestroy so they no longer point at this activity.
        app.mediaDesign.setParentalPromptHandler(::askParentalPin)
        app.library.setParentalPromptHandler(::askParentalPin)
        // getSystemService can return null here, in which case no network callback is registered
        // and connectivity keeps its initial value.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network)
        render()
    }

    /**
     * Marks every foreground-aware component as visible and wakes both players: the live player
     * kept in the player field, and a library player, which is only ever the root's first child.
     */
    override fun onStart() {
        super.onStart()
        app.analytics.foreground(true)
        app.deviceIdentityForeground(true)
        app.support.setForeground(true)
        app.accountState.setForeground(true)
        app.progress.setForeground(true)
        player?.setHostActive(true)
        (root.getChildAt(0) as? LivePlayerView)?.setHostActive(true)
        // Passes false, unlike the checkUpdates action, which passes true when the user asks for a
        // check.
        updates.check(false)
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
    }

    override fun onPause() {
        // The context is saved before super.onPause so that the last section or item is stored
        // even if the process ends while the activity is in the background.
        navigation.contextToSave()?.let(contexts::save)
        super.onPause()
    }

    override fun onStop() {
        // Mirrors onStart in reverse: both players are paused before the components are told that
        // the app left the foreground.
        player?.setHostActive(false)
        (root.getChildAt(0) as? LivePlayerView)?.setHostActive(false)
        app.analytics.foreground(false)
        app.deviceIdentityForeground(false)
        app.support.setForeground(false)
        app.accountState.setForeground(false)
        app.progress.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // Undoes every registration made in onCreate, so the long-lived components in
        // PocApplication keep no reference to this activity once it is destroyed.
        app.controller.removeObserver(session)
        app.loginFlow.removeObserver(refresh)
        app.registration.removeObserver(refresh)
        app.support.removeObserver(refresh)
        app.accountState.removeObserver(refresh)
        app.mediaDesign.removeObserver(refresh)
        app.mediaDesign.setParentalPromptHandler(null)
        app.library.setParentalPromptHandler(null)
        if (supportOpen) app.support.setVisible(false)
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network)
        // Only the live player is released here; a library player releases itself when it is
        // detached from the window.
        player?.release()
        updates.cancel()
        // The update work is cancelled before its executor is shut down, so that no new task is
        // queued on a stopped executor.
        updateWorker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // Back is taken by the first match, in order: support, then the live player, then
        // registration, then the sign-in flow, then navigation; each of the first three always
        // consumes it.
        val handled = when {
            supportOpen -> true.also { closeSupport() }
            // A first back only hides the player's controls when dismissControls returns true;
            // otherwise playback is suspended, which makes livePlaying false and makes the next
            // render remove the player.
            player != null -> true.also { if (player?.dismissControls() != true) app.mediaDesign.suspendPlayback() }
            registering || app.loginFlow.state.stage == LoginFlowController.Stage.REGISTER -> true.also { leaveRegistration() }
            !ui.loggedIn -> app.loginFlow.back()
            else -> navigation.back(ui)
        }
        @Suppress("DEPRECATION")
        if (!handled) super.onBackPressed()
    }

    /** Opens a favorite: plays its channel, or shows its series or plays its movie. */
    internal fun openFavorite(key: String) {
        // Searches all favorite kinds for the key; an unknown key does nothing.
        val item = FavoriteKind.entries.flatMap(app.favorites::items).firstOrNull { it.key == key } ?: return
        if (item.kind == FavoriteKind.LIVE) playLive(item.categoryId, item.contentId) else openLibraryItem(item.toLibraryItem())
    }

    /**
     * Starts a movie (null) or an episode of the library item on display, at the position that
     * progress keeps for it, once progress has opened a run for it.
     */
    internal fun prepareLibraryPlayback(episode: LibraryEpisode?) {
        val item = app.library.state?.details?.item ?: return
        // Kept as a lambda so it can run either right away, for an item that progress cannot
        // track, or later, once the run has been prepared.
        val start = { if (episode == null) app.library.playMovie() else app.library.playEpisode(episode) }
        // Reset to the same empty run the field starts with, so that a player built before the new
        // run arrives resumes from the empty run's position and never from the previous item's.
        libraryRun = PreparedProgress("", 0, false)
        // If no progress item can be made for the movie or episode, playback starts at once
        // without tracking.
        val tracked = runCatching { if (episode == null) ProgressItem.movie(item) else ProgressItem.episode(item, episode) }.getOrNull()
            ?: return start()
        // The server's snapshot comes first: it gives the namespace and revision that the run writes under.
        app.progress.inspect(tracked) {
            app.progress.begin(tracked, false) { prepared ->
                if (app.library.state?.details?.item != item) return@begin
                libraryRun = prepared
                start()
            }
        }
    }

    internal fun openAccessSelector() {
        // Hands over the current ui, so navigation decides from the latest session snapshot.
        navigation.myAccess(ui)
    }

    /** The password recovery page in a browser, or a message when no browser can open it. */
    internal fun openRecovery() {
        try {
            val link = ProductLinks.recovery(BuildConfig.PRODUCT_RECOVERY_URL)
            // The browsable category limits the intent to activities that can open web links; when
            // none is installed, the catch shows a message instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.account_browser_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    internal fun openSupport() {
        // Ignored while logged out, since render would close support again at once.
        if (!ui.loggedIn) return
        supportOpen = true
        // The support controller is bound to the session before it is made visible, then render
        // puts the support screen above everything.
        app.support.bind()
        app.support.setVisible(true)
        render()
    }

    /** Opens a search result: plays its channel, or shows its series or plays its movie. */
    internal fun openSearchResult(document: SearchDocument) {
        // Live results go straight to playLive; every non-live result that is not MOVIES is
        // treated as a series.
        if (document.kind == SearchKind.LIVE) return playLive(document.categoryId, document.providerId)
        val kind = if (document.kind == SearchKind.MOVIES) LibraryKind.MOVIES else LibraryKind.SERIES
        openLibraryItem(LibraryItem(document.providerId, document.title, document.categoryId, kind, LibraryMetadata(year = document.year, artworkKey = document.artworkKey)))
    }

    /** Lists the items to resume; choosing one opens it in the library and plays it from its position. */
    internal fun showContinueWatching() {
        // Each row is labelled as title, then season×episode for episodes, then whole minutes; for
        // example, episode 3 with no season and 750 seconds reads "Title · 1×3 · 12 min", since a
        // missing season shows as 1 and 750 / 60 rounds down to 12.
        app.progress.continuing { rows ->
            val dialog = AlertDialog.Builder(this).setTitle(R.string.progress_continue).setNegativeButton(R.string.media_back, null)
            if (rows.isEmpty()) dialog.setMessage(R.string.progress_empty)
            dialog.setItems(rows.map { row ->
                listOfNotNull(row.item.title, row.item.episodeNumber?.let { "${row.item.seasonNumber ?: 1}×$it" }, "${row.positionSeconds / 60} min")
                    .joinToString(" · ")
            }.toTypedArray()) { _, index ->
                resuming = rows[index].item
                app.mediaDesign.chooseSection(if (rows[index].item.seriesId == null) MediaSection.MOVIES else MediaSection.SERIES)
                render()
            }.show()
        }
    }

    /** The sign-in and session storage diagnostic of debug builds. */
    internal fun showDiagnostics() {
        // Nothing is shown when SessionDiagnosticPresentation returns no text; the flag passed
        // tells it whether the current app language is French.
        val text = SessionDiagnosticPresentation.text(ui, BuildConfig.DEBUG, AppLanguage.current(this) == "fr") ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.tester_diagnostics)
            .setMessage(text)
            .setPositiveButton(R.string.tester_close, null)
            .show()
    }

    /** Stars or unstars the library item that the player shows. */
    internal fun toggleLibraryPlayerFavorite() {
        val item = libraryFavorite() ?: return
        // The toolbar is redrawn only when toggle reports a change.
        if (app.favorites.toggle(item)) libraryPlayerToolbar()
    }

    private fun render() {
        // The route comes from the session snapshot alone; registering, supportOpen and the media
        // state then refine which screen is shown.
        val route = DesignPresentation.route(ui)
        if (route != DesignRoute.LOGIN) registering = false
        if (!ui.loggedIn && supportOpen) {
            supportOpen = false
            app.support.setVisible(false)
        }
        val flow = app.loginFlow.state
        val access = ui.selectedAccess
        // With no selected access an empty key is passed, so the palette is whatever ServiceSkins
        // gives for an empty key.
        val service = ServiceSkins.forServiceKey(access?.serviceKey.orEmpty())
        val skin = ServiceSkins.palette(this, service)
        val layout = DesignPresentation.layout(
            isTelevision = getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION,
            isTouchDevice = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
            smallestWidthDp = resources.configuration.smallestScreenWidthDp,
            widthDp = resources.configuration.screenWidthDp,
            heightDp = resources.configuration.screenHeightDp,
        )
        // The orientation is assigned only when it differs, so repeated renders do not set
        // requestedOrientation again to the same value.
        VideoWindowPolicy.orientation(layout.kind, mediaOpen(), livePlaying()).let { if (it != requestedOrientation) requestedOrientation = it }
        val message = DesignPresentation.statusText(ui, this)
        // The branches are ordered by priority, and the first match wins: support covers
        // everything, then restoring, registration, sign-in, access selection, the favorites,
        // search and library sections, other media sections and finally the service home; when
        // none matches, the current screen stays.
        when {
            supportOpen -> show("support", skin) { SupportScreen(this, skin, app.support, ::closeSupport) }.update()
            // The key includes busy, so switching between the progress view and the retry view
            // rebuilds it: the connecting view is static and has no update method.
            route == DesignRoute.CONNECTING -> show("connecting:${ui.busy}", skin) { connecting(skin) }
            // The key includes registering, so moving between a signup started here and the flow's
            // own REGISTER stage rebuilds the screen, which then gets an empty email or the flow's
            // email.
            route == DesignRoute.LOGIN && (registering || flow.stage == LoginFlowController.Stage.REGISTER) ->
                show("register:$registering", skin) {
                    RegistrationScreen(
                        this, skin, app.registration, AppLanguage.current(this), ::leaveRegistration,
                        SecondOpenRecoveryAction(this), if (registering) "" else flow.email,
                    )
                }.update()
            // A sign-in flow error, turned into its text, replaces the session status message.
            route == DesignRoute.LOGIN -> show("login", skin) { SignInScreen(this, skin, actions(), AppLanguage.current(this)) }
                .update(actions(), flow, ui.busy, flow.error?.let { getString(accountErrorResource(it)) } ?: message)
            route == DesignRoute.SELECTION -> show("selection", skin) { AccessSelectorScreen(this, skin, actions()) }
                .update(actions(), ui, message, navigation.selectorFocusAccessId(ui))
            mediaOpen() && app.mediaDesign.state?.section == MediaSection.FAVORITES -> show("media:favorites", skin) {
                // Search is bound only when the favorites screen is built, because the rows'
                // artwork goes through the search backend and the library.
                bindSearch()
                FavoritesScreen(
                    this, MediaSkins.palette(this, service),
                    listOf("LIVE" to R.string.favorite_live, "MOVIES" to R.string.favorite_movies, "SERIES" to R.string.favorite_series),
                    { render() }, FavoriteOpener(this), app.favorites::remove, FavoritesRefreshAction(app.favorites),
                    { app.mediaDesign.showMenu() },
                ) { view, row -> row.artwork?.let { bindArtwork(view, it) } }.followingLibrary()
            }.let {
                // Runs on every render, not only on build, so the rows follow the favorites of the
                // current section and the synchronization line stays current.
                it.render(favoriteRows(it.section), synchronization = favoritesStatus(),
                    artworkIdentity = app.library.artworkNamespace to app.search.currentBackend)
            }
            mediaOpen() && app.mediaDesign.state?.section == MediaSection.SEARCH -> show("media:search", skin) {
                bindSearch()
                // Delayed query submissions are posted on the root view; each SearchTask removes
                // its own runnable, which is how the debouncer cancels a pending query.
                val debouncer = LocalSearchDebouncer({ delay, action ->
                    val runnable = Runnable(action)
                    root.postDelayed(runnable, delay)
                    SearchTask { root.removeCallbacks(runnable) }
                }, app.search::setQuery)
                SearchScreen(
                    this, MediaSkins.palette(this, service),
                    debouncer::submit, SearchResultOpener(this), app.search::more, { app.mediaDesign.showMenu() }, ::bindArtwork,
                ) { active ->
                    app.search.setActive(active)
                    // The search is observed only while the screen reports it as active, and
                    // leaving cancels any pending debounced query, so a hidden search neither
                    // renders nor fires.
                    if (active) app.search.observe(refresh) else {
                        app.search.removeObserver(refresh)
                        debouncer.cancel()
                    }
                }
            }.render(app.search.state)
            mediaOpen() && app.mediaDesign.state?.section.let { it == MediaSection.MOVIES || it == MediaSection.SERIES } ->
                showLibrary(app.mediaDesign.state!!.section, service, skin)
            // The media screen takes the root once a section is open.
            mediaOpen() -> show("media:${app.mediaDesign.state?.section}", skin) {
                MediaDesignScreen(
                    this, app.mediaDesign, MediaSkins.palette(this, service),
                    layout.kind != DeviceKind.TV, OpenAccessSelector(this),
                )
            }.update()
            // The key includes the access id, so opening another access builds a new home rather
            // than updating the old one.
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
        // Runs after every branch: show's removeAllViews also detaches the live player, and
        // livePlayer puts it back above the new screen when its parent is null.
        livePlayer()
    }

    /**
     * Builds a screen only when the key differs from the one last shown; otherwise it returns the
     * root's first child cast to T, which relies on each key always building the same view type
     * and on extra views such as the live player being added after it.
     */
    private inline fun <reified T : View> show(key: String, skin: SkinPalette, create: () -> T): T {
        if (key != shown) {
            shown = key
            root.removeAllViews()
            // The backdrop is set with the new screen, so it follows the palette only when the key
            // changes.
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

    /**
     * False when there is no access, when the media state is null, or while its menu is open.
     */
    private fun mediaOpen(): Boolean =
        ui.selectedAccess != null && app.mediaDesign.state?.menuOpen == false

    /**
     * Builds a new set of actions from the account and support states at the time of the call, so
     * each render passes the screens the latest verification and support flags.
     */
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
                // Each resend outcome has its own message; no outcome gives no message.
                getString(
                    when (it) {
                        AccountStateController.ResendOutcome.ACCEPTED -> R.string.account_verification_resent
                        AccountStateController.ResendOutcome.RATE_LIMITED -> R.string.account_rate_limited
                        AccountStateController.ResendOutcome.UNAVAILABLE -> R.string.account_unavailable
                    },
                )
            },
            resendVerification = { app.accountState.resendVerification() },
            parental = ::showParentalSettings,
            checkUpdates = { updates.check(true) },
            orient = { app.loginFlow.next(it) },
            editEmail = { app.loginFlow.back() },
            classicLogin = app.loginFlow::classic,
            emailDraft = app.loginFlow::draft,
        )
    }

    private fun closeSupport() {
        // Unlike render's logout case, this also renders at once, so the screen under the support
        // chat comes back immediately.
        supportOpen = false
        app.support.setVisible(false)
        render()
    }

    /** Back to the sign-in view; clear() notifies, so the screen follows. */
    private fun leaveRegistration() {
        registering = false
        // The flow steps back only if it is still on its REGISTER stage, so a signup started from
        // the sign-in view does not move the flow back a stage.
        if (app.loginFlow.state.stage == LoginFlowController.Stage.REGISTER) app.loginFlow.back()
        app.registration.clear()
    }

    // Favorites: the rows of a section of the favorites screen.
    private fun favoriteRows(section: String): List<FavoritesScreen.Row> {
        // The section names match those passed to FavoritesScreen; any other name falls back to
        // live favorites.
        val kind = when (section) {
            "MOVIES" -> FavoriteKind.MOVIE
            "SERIES" -> FavoriteKind.SERIES
            else -> FavoriteKind.LIVE
        }
        return app.favorites.items(kind).map { FavoritesScreen.Row(it.key, it.displayTitle, it.toSearchDocument()) }
    }

    // Favorites: what the synchronization is doing, for the status line.
    private fun favoritesStatus(): String? {
        val status = app.favorites.status
        // The first true case decides the line, in this order: syncing, failed, pending,
        // conflicts; for example, 2 pending and 1 conflict shows only the pending text, and an
        // idle status shows no line.
        return when {
            status.syncing -> R.string.favorite_syncing
            status.failed -> R.string.favorite_sync_failed
            status.pending > 0 -> R.string.favorite_pending
            status.conflicts > 0 -> R.string.favorite_conflict
            else -> null
        }?.let(::getString)
    }

    // Favorites and search: plays a live channel, once its category is listed.
    private fun playLive(categoryId: String, channelId: String) {
        val live = app.mediaDesign
        // The channel plays at once when it is already listed; otherwise its category is chosen,
        // and if that category cannot be chosen the request is dropped.
        live.chooseSection(MediaSection.LIVE)
        if (live.playChannel(channelId) || !live.chooseCategory(categoryId)) return
        // A one-shot observer that removes itself on each change and tries again: it signs up once
        // more only while the category is still the one asked for and the channel still cannot
        // play, so picking another category ends the wait.
        live.observe(object : () -> Unit {
            override fun invoke() {
                live.removeObserver(this)
                if (live.state?.categoryId == categoryId && !live.playChannel(channelId)) live.observe(this)
            }
        })
    }

    // Favorites and search: shows a series, or plays a movie, on the library screen once the library has listed the access's catalogue.
    private fun openLibraryItem(item: LibraryItem) {
        val library = app.library
        val section = if (item.kind == LibraryKind.MOVIES) MediaSection.MOVIES else MediaSection.SERIES
        app.mediaDesign.chooseSection(section)
        // Invoked once at once, this observer checks whether the library is ready and otherwise
        // waits for its next change; it gives up as soon as another section is chosen.
        object : () -> Unit {
            override fun invoke() {
                library.removeObserver(this)
                if (app.mediaDesign.state?.section != section) return
                // Ready means the library lists the item's kind, is neither busy nor syncing, and
                // has at least one category; without an artwork namespace it keeps waiting too.
                val listed = library.state?.let { it.kind == item.kind && !it.busy && !it.syncing && it.categories.isNotEmpty() } == true
                if (library.artworkNamespace.isEmpty() || !listed) return library.observe(this)
                library.select(item)
                // Series are only selected so their page shows, while movies also start playing.
                if (item.kind == LibraryKind.MOVIES) library.playMovie()
            }
        }()
    }

    // Search: binds the search to the opened access, its index and its provider, and the library too, which the portal's search
    // and the rows' artwork go through; a library left dormant by a cleared cache wakes for it.
    private fun bindSearch() {
        // Nothing is bound unless the access has media available and a provider configuration.
        val media = ui.media?.takeIf { it.mediaAvailable && it.privateConfig != null } ?: return
        bindLibrary(media)
        app.library.prepareForSearch()
        val fingerprint = LibraryConnectionIdentity.fingerprint(media)
        // Only the kinds the access supports are searched; an access with none gives an empty set.
        val kinds = setOfNotNull(
            SearchKind.LIVE.takeIf { media.capabilities.live },
            SearchKind.MOVIES.takeIf { media.capabilities.movies },
            SearchKind.SERIES.takeIf { media.capabilities.series },
        )
        app.search.bind(media.accessId, media.protocol, fingerprint, kinds) {
            // The portal search goes through the library's search cache and needs a Stalker
            // adapter there; any other adapter, or no cache, throws LibraryStorageFailure.
            val portal = { kind: LibraryKind, query: String, page: Int, cancellation: LiveCancellation ->
                val cache = app.library.searchCache(media.accessId, media.protocol, fingerprint)
                (cache?.adapter as? StalkerLibraryAdapter ?: throw LibraryStorageFailure()).searchPage(kind, query, page, cancellation)
            }
            // The Xtream configuration is null for other protocols, and the portal search is given
            // only for STALKER accesses.
            SearchGateway(
                media.privateConfig as? XtreamConfig, portal.takeIf { media.protocol == MediaProtocol.STALKER },
                app.mediaDesign.searchArtwork, "search", app.library::searchArtwork,
            )
        }
    }

    // Search and favorites: a row's artwork, through the library and the search of the open access.
    private fun bindArtwork(view: LibraryArtworkView, document: SearchDocument) {
        (app.search.currentBackend as? SearchGateway)?.let { view.bindSearch(app.library, it, document) }
    }

    // Parental control: asks for the PIN, then runs the continuation once it is verified.
    private fun askParentalPin(continuation: () -> Unit) {
        val pin = pinField(R.string.parental_enter_pin)
        // The authority token is taken when the dialog opens, and every attempt in this dialog is
        // checked against it.
        val authority = app.parental.pinAuthorityToken()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.parental_title)
            .setMessage(R.string.parental_enter_pin)
            .setView(pin)
            .setPositiveButton(R.string.parental_confirm, null)
            .setNegativeButton(R.string.parental_cancel, null)
            .show()
        // The positive button's listener is replaced after show, so a wrong PIN keeps the dialog
        // open instead of the default dismissal; the field is cleared after each attempt, and the
        // continuation runs only on VALID.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val result = app.parental.verifyPin(pin.text.toString(), authority)
            pin.text = null
            if (result == PinResult.VALID) {
                dialog.dismiss()
                continuation()
            } else dialog.setMessage(getString(pinMessage(result)))
        }
    }

    // Parental control: the account's PIN, whether protection is on and the adult channels' protection.
    private fun showParentalSettings() {
        val parental = app.parental
        // The parental settings are bound to the current account before any value is read for the
        // dialog.
        parental.bindAccount(app.controller.playerStatePrincipal())
        val fields = listOf(R.string.parental_current_pin, R.string.parental_new_pin, R.string.parental_confirm_pin).map(::pinField)
        val status = TextView(this)
        val adult = TextView(this)
        val adultToggle = Button(this)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(status)
            fields.forEach(::addView)
            addView(adult)
            addView(adultToggle)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.parental_title)
            .setView(page)
            .setPositiveButton(R.string.parental_change_pin, null)
            .setNeutralButton(R.string.parental_global_disable, null)
            .setNegativeButton(R.string.parental_close, null)
            .show()
        // The neutral button switches the global protection; its label is set again by show after
        // each change.
        val protection = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        // Redraws the whole page from the parental state; a non-null result also clears all three
        // fields, and any result other than VALID adds its reason above the status lines.
        fun show(result: PinResult?) {
            if (result != null) fields.forEach { it.text = null }
            status.text = listOfNotNull(
                result?.takeIf { it != PinResult.VALID }?.let(::pinMessage),
                if (parental.isDefaultPin()) R.string.parental_default_status else R.string.parental_custom_status,
                if (parental.protectionEnabled()) R.string.parental_global_on else R.string.parental_global_off,
            ).joinToString("\n") { getString(it) }
            protection.setText(if (parental.protectionEnabled()) R.string.parental_global_disable else R.string.parental_global_enable)
            adult.text = getString(when (parental.adultStatus()) {
                AdultProtectionStatus.OFF -> R.string.parental_adult_off
                AdultProtectionStatus.NO_SERVICE -> R.string.parental_adult_no_service
                AdultProtectionStatus.MANUAL_SERVICE -> R.string.parental_adult_manual_service
                AdultProtectionStatus.CHECKING -> R.string.parental_adult_checking
                AdultProtectionStatus.READY -> R.string.parental_adult_ready
                AdultProtectionStatus.UNAVAILABLE -> R.string.parental_adult_failed
            })
            adultToggle.setText(if (parental.autoPreferenceEnabled()) R.string.parental_adult_disable else R.string.parental_adult_enable)
        }
        // Each entry reads its field's text at the moment it is called, so the buttons always use
        // what is typed at click time.
        val (current, next, confirmation) = fields.map { { it.text.toString() } }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A mismatch is caught here before changePin, and in that case the fields keep their
            // text.
            if (next() != confirmation()) status.text = getString(R.string.parental_mismatch)
            else show(parental.changePin(current(), next(), confirmation()))
        }
        protection.setOnClickListener {
            // Protection is switched with the PIN typed in the current field, then the library
            // refreshes its parental state so locked content follows.
            show(parental.changeProtection(current(), !parental.protectionEnabled()))
            app.library.refreshParentalState()
        }
        // The adult protection asks the PIN through the PIN dialog; a wrong PIN leaves it as it is.
        adultToggle.setOnClickListener {
            // The target state is worked out before the PIN dialog opens; a failed change is shown
            // as UNAVAILABLE.
            val enabled = !parental.autoPreferenceEnabled()
            askParentalPin { show(if (parental.setAutoAfterPin(enabled)) null else PinResult.UNAVAILABLE) }
        }
        show(null)
    }

    // Parental control: a PIN field that shows each digit as a bullet at once.
    private fun pinField(hint: Int) = EditText(this).apply {
        setHint(hint)
        // Number input with the password variation, so the keyboard is numeric and the text is
        // hidden.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        transformationMethod = ImmediatePinTransformationMethod()
    }

    // Parental control: why a PIN was refused.
    private fun pinMessage(result: PinResult) = when (result) {
        PinResult.WAIT -> R.string.parental_wait
        PinResult.UNAVAILABLE -> R.string.parental_unavailable
        else -> R.string.parental_wrong_pin
    }

    // Movies and series: the run that progress opened for the library's playback, and the item that continue watching opens.
    private var libraryRun = PreparedProgress("", 0, false)
    /**
     * Set by continue watching; resume clears it once the item plays or when its season is not
     * listed.
     */
    private var resuming: ProgressItem? = null

    // Movies and series: binds the library to the open access and opens the section's kind, then shows its screen or, while it plays, its player.
    private fun showLibrary(section: MediaSection, service: SkinId, skin: SkinPalette) {
        // Returns and leaves the current screen in place when there is no media summary, no
        // provider configuration, or the library state is not yet for this kind.
        val kind = if (section == MediaSection.MOVIES) LibraryKind.MOVIES else LibraryKind.SERIES
        val media = ui.media ?: return
        if (!bindLibrary(media)) return
        app.library.open(kind)
        app.progress.bindAuthorization(app.controller, media)
        val state = app.library.state?.takeIf { it.kind == kind } ?: return
        // While an item is being resumed, each render moves it one step forward.
        resuming?.let { resume(it, state) }
        if (state.playing) {
            // The player key differs from the list key, so starting or ending playback swaps the
            // two screens instead of updating one.
            show("media:$section:player", skin) { libraryPlayer() }.update(app.library.playback, app.library.playbackStatus)
        } else {
            show("media:$section", skin) {
                LibraryScreen(
                    this, app.library, MediaSkins.palette(this, service),
                    { app.mediaDesign.showMenu() }, LibraryEpisodePlayer(this), ShowContinueWatchingAction(this),
                ).followingLibrary()
            }.update()
        }
    }

    // Movies, series and search: binds the library to the open access; false without its provider configuration.
    private fun bindLibrary(media: MediaConfigSummary): Boolean {
        // The authorization is updated before bind; only the kinds that the access supports are
        // opened.
        val config = media.privateConfig ?: return false
        app.library.updateAuthorization(ui, false)
        app.library.bind(media.accessId, media.protocol, LibraryConnectionIdentity.fingerprint(media), setOfNotNull(
            LibraryKind.MOVIES.takeIf { media.capabilities.movies }, LibraryKind.SERIES.takeIf { media.capabilities.series },
        )) { LibraryAdapterFactory().create(media.protocol, config, LiveAdapterFactory().create(media.protocol, config, app.stalkerSerial())) }
        return true
    }

    // Movies and series: the player of the library's playback, released when it leaves the screen.
    private fun libraryPlayer(): LivePlayerView = LivePlayerView(
        this,
        catchupEnabled = false,
        stateChanged = { source, status -> source?.let { LibraryPlaybackReporter(app.library)(it, status) } },
        back = { navigation.back(ui) },
        diagnostics = app.liveDiagnostics,
        retry = app.library::retry,
        resumePositionSeconds = { libraryRun.positionSeconds },
        progressCheckpoint = { sample, immediate -> app.progress.checkpoint(libraryRun.run, sample, immediate) },
        onFavorite = ToggleLibraryFavoriteAction(this),
        analyticsObserver = app.analytics.playerObserver(app.controller.accountEpoch()),
    ).apply {
        setHostActive(true)
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            // The library player releases itself as soon as show replaces it, with "library_left"
            // as the reason.
            override fun onViewDetachedFromWindow(view: View) = release("library_left")
        })
        // Posted because the toolbar reads the root's first child, and this view is only added
        // there after create returns.
        post { libraryPlayerToolbar() }
    }.followingLibrary()

    // Movies, series and favorites: the screen on display follows the library's changes while it is attached.
    private fun <T : View> T.followingLibrary(): T = apply {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = app.library.observe(refresh)
            override fun onViewDetachedFromWindow(view: View) = app.library.removeObserver(refresh)
        })
    }

    // Library player: the favorite that the playing item is, when favorites can hold it.
    private fun libraryFavorite(): FavoriteItem? {
        val item = app.library.state?.details?.item ?: return null
        // No favorite when nothing is selected, when the access has no media protocol, or when
        // fromLibrary throws for the item.
        return runCatching { FavoriteItem.fromLibrary(item, ui.media?.protocol ?: return null) }.getOrNull()
    }

    // Library player: shows whether the playing item is a favorite.
    private fun libraryPlayerToolbar() {
        // Does nothing unless the library player is the root's first child.
        val player = root.getChildAt(0) as? LivePlayerView ?: return
        val item = libraryFavorite()
        player.setToolbarState(PlayerToolbarState(item != null && app.favorites.isFavorite(item.key), item != null))
    }

    // Continue watching: opens the item, then its season, then plays it or its episode, one step per change of the library.
    private fun resume(item: ProgressItem, state: LibraryController.State) {
        // Waits, without clearing resuming, while the library has no artwork namespace, is busy or
        // is playing, so each later change tries again.
        if (app.library.artworkNamespace.isEmpty() || state.busy || state.playing) return
        val series = item.seriesId != null
        // Library ids carry their kind as a prefix; for example series "42" becomes "series:42"
        // and movie "7" becomes "movies:7", and the category is prefixed the same way.
        val id = if (series) "series:${item.seriesId}" else "movies:${item.id}"
        when {
            state.details?.item?.id != id -> app.library.select(LibraryItem(
                id, item.title, (if (series) "series:" else "movies:") + item.categoryId, if (series) LibraryKind.SERIES else LibraryKind.MOVIES,
            ))
            !series -> { resuming = null; prepareLibraryPlayback(null) }
            // When the wanted season is not listed, resuming is dropped rather than waiting for
            // it.
            state.season == null || state.season.number != item.seasonNumber -> {
                val season = state.seasons.firstOrNull { it.number == item.seasonNumber }
                if (season == null) resuming = null else app.library.selectSeason(season)
            }
            else -> {
                resuming = null
                // An episode matches when the part of its id after the last ":episode:" equals the
                // item's id; with no match, nothing plays.
                state.episodes.firstOrNull { it.id.substringAfterLast(":episode:") == item.id }?.let(::prepareLibraryPlayback)
            }
        }
    }

    /** The live player shows: a channel plays in the open live section. */
    private fun livePlaying(): Boolean =
        mediaOpen() && app.mediaDesign.state?.let { it.playerChannelId != null && it.section == MediaSection.LIVE } == true

    /** The live player while a channel plays in the live section, joined to the controller's reporters. */
    private fun livePlayer() {
        val media = app.mediaDesign
        val state = media.state
        // When nothing plays, the player is removed from the root and released, so the next
        // playback builds a new one.
        if (state == null || !livePlaying()) {
            player?.let {
                root.removeView(it)
                it.release()
            }
            player = null
            return
        }
        // The player is built once and kept in the field, so later renders reuse it and keep its
        // state across screen changes.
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
        // Added only while detached, either when first built or after show removed every child;
        // focus moves to it so the remote's keys reach it.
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
        // Runs on every render, so the player follows the controller's playback, status and TV
        // mode.
        view.update(media.playback, media.playbackStatus, media.tvPlaybackMode)
    }
}
