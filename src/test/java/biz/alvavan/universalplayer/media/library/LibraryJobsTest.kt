/*
 * Tests LibraryController, AndroidLibraryCatalogueStore and LibraryOtherAccessSync under
 * Robolectric, over the Xtream library adapter and against the StandIns provider. library() joins
 * a controller to fresh single-thread workers and to an executor and a sync scheduler that post to
 * the main looper. bind gives the controller the access id, the protocol, the connection
 * fingerprint, the kinds and an adapter factory. Calls such as open, selectCategory and select
 * change the state asynchronously, and await polls that state while idling the main looper. The
 * Provider wrapper records each requested action and can fail every call or replace one category's
 * movies, so tests can count provider requests.
 */
package biz.alvavan.universalplayer.media.library

import android.app.Application
import android.os.Handler
import android.os.Looper
import biz.alvavan.universalplayer.api.Capabilities
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.api.XtreamSummary
import biz.alvavan.universalplayer.media.live.LiveAdapterFactory
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.ProviderResponse
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.parental.LiveParentalControl
import biz.alvavan.universalplayer.parental.ParentalRule
import biz.alvavan.universalplayer.parental.ParentalRuleKind
import biz.alvavan.universalplayer.parental.ParentalScope
import biz.alvavan.universalplayer.session.SessionController
import java.net.URL
import java.security.Security
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AndroidKeyStoreProvider
import standin.StandIns

/**
 * Movies and series (jobs 1-5) through LibraryController joined as PocApplication.library joins it
 * (AndroidLibraryCatalogueStore with its keystore-held key, the catalogue loader, executors posting
 * to the main looper), over XtreamLibraryAdapter against the stand-in Xtream provider.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryJobsTest {
    companion object {
        /**
         * The StandIns servers are started once for the whole class.
         */
        @BeforeClass @JvmStatic
        fun servers() = StandIns.start()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val config = XtreamConfig("https://xtream.standin", StandIns.XTREAM_USERNAME, StandIns.XTREAM_PASSWORD)
    /**
     * The media summary carries the config. Its access id, and the fingerprint
     * LibraryConnectionIdentity makes from it, identify the catalogue source in every test.
     */
    private val media = MediaConfigSummary(StandIns.XTREAM_ACCESS_ID, "harbour", MediaProtocol.XTREAM, true,
        Capabilities(true, true, true, true, true), null, XtreamSummary("xtream.standin", true, true), config)

    // The device's keystore while a test runs, and gone again for other test classes of the JVM.
    @Before
    fun keystore() {
        // The provider is added only when none is registered under that name, and it is removed
        // after each test.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    @After
    fun noKeystore() = Security.removeProvider("AndroidKeyStore")

    /** The stand-in provider; while [down] every call fails, and [documentaries] replaces category 13's movies. */
    private class Provider : ProviderHttp {
        private val real = UrlConnectionProviderHttp()
        // These flags are volatile because the test thread sets them while provider calls run on
        // worker threads.
        @Volatile var down = false
        @Volatile var documentaries: JSONArray? = null
        // Actions are appended in the order the requests arrive; execute adds to the list under
        // the list's own lock.
        val actions = mutableListOf<String>()

        override fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse {
            // The action is recorded before the down check, so failed calls are counted too. A URL
            // with no action parameter throws here.
            synchronized(actions) { actions += Regex("action=([a-z_]+)").find(url)!!.groupValues[1] }
            if (down) return ProviderResponse(503, "")
            // The array is read once into a local, so the check and the response use the same
            // array.
            val replaced = documentaries
            // Only category 13's movie list is replaced; every other request goes to the real HTTP
            // client.
            if (replaced != null && "action=get_vod_streams" in url && "category_id=13" in url) return ProviderResponse(200, replaced.toString())
            return real.execute(url, headers, cancellation)
        }
    }

    /**
     * Each call builds a new store object and new executors, with two artwork threads and at most
     * 48 queued artwork tasks. The failing-provider test relies on a later controller still
     * reading the catalogue an earlier one stored. Scheduled syncs are posted straight to the main
     * looper, so they run on its next idle.
     */
    private fun library(parental: LiveParentalControl? = null): LibraryController {
        val main = Handler(Looper.getMainLooper())
        return LibraryController(
            worker = Executors.newSingleThreadExecutor(),
            main = Executor { main.post(it) },
            store = AndroidLibraryCatalogueStore(context, timing = {}),
            io = Executors.newSingleThreadExecutor(),
            artworkWorker = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(48)),
            scheduler = LibrarySyncScheduler { main.post { it() } },
            runtime = LibraryRuntimeDiagnostics(false),
            persistence = Executors.newSingleThreadExecutor(),
            parentalControl = parental,
        )
    }

    /** The adapter as the app makes it for an Xtream access, next to the access's live adapter. */
    private fun adapter(http: ProviderHttp = UrlConnectionProviderHttp()) =
        LibraryAdapterFactory(http).create(MediaProtocol.XTREAM, config, LiveAdapterFactory(http).create(MediaProtocol.XTREAM, config, ""))

    /**
     * The lambda builds the adapter when the controller asks for it, and the given HTTP client
     * serves both the library adapter and the live adapter.
     */
    private fun LibraryController.bind(http: ProviderHttp = UrlConnectionProviderHttp()) = bind(
        media.accessId, MediaProtocol.XTREAM, LibraryConnectionIdentity.fingerprint(media), setOf(LibraryKind.MOVIES, LibraryKind.SERIES),
    ) { adapter(http) }

    /** Runs the main looper until the state satisfies [done]. */
    private fun LibraryController.await(done: (LibraryController.State) -> Boolean): LibraryController.State {
        // The deadline is thirty seconds, in nanoseconds.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (true) {
            // Idling runs the callbacks the workers posted. A null state, or one that fails done,
            // keeps the loop going.
            shadowOf(Looper.getMainLooper()).idle()
            state?.takeIf(done)?.let { return it }
            check(System.nanoTime() < deadline) { "timed out in $state" }
            // Sleeping gives the worker threads time before the next poll.
            Thread.sleep(10)
        }
    }

    /**
     * Synced means nothing is syncing or loading and the categories are present.
     */
    private fun LibraryController.synced() = await { !it.syncing && !it.busy && it.categories.isNotEmpty() }

    private fun names(items: List<LibraryItem>) = items.map { it.name }

    @Test
    fun browsesCategoriesAndPagesOfItemsAndComesBack() {
        val http = Provider()
        // 450 movies, named Film 000 to Film 449, replace category 13. That is more than one
        // 200-row window holds.
        http.documentaries = JSONArray((0 until 450).map {
            JSONObject().put("stream_id", 5000 + it).put("name", "Film %03d".format(it)).put("category_id", "13")
                .put("stream_type", "movie").put("container_extension", "mp4")
        })
        val library = library()
        library.bind(http)
        library.open(LibraryKind.MOVIES)
        var state = library.synced()
        // The categories keep the provider's order, and the first category's items show on open.
        assertEquals(listOf("Drama", "Comedy", "Documentary", "Adults Only"), state.categories.map { it.name })
        assertEquals(listOf("The Quiet Harbour", "Paper Lanterns"), names(state.items))
        // Category ids are prefixed with their kind, as in movies:11.
        assertEquals("movies:11", state.items[0].categoryId)
        library.selectCategory(state.categories[2])
        // The first window holds 200 of the 450 rows.
        state = library.await { it.category?.id == "movies:13" && it.items.size == 200 && !it.busy }
        assertEquals(450, state.totalItems)
        assertEquals("Film 000", state.items[0].name)
        // Asking for row 300 moves the window to offset 250, so its 200 rows run from Film 250 to
        // Film 449, the end of the list.
        library.requestWindow(300)
        state = library.await { it.windowOffset == 250 }
        assertEquals(200, state.items.size)
        assertEquals("Film 250", state.items[0].name)

        library.open(LibraryKind.SERIES)
        state = library.synced()
        assertEquals(listOf("Crime", "Family"), state.categories.map { it.name })
        assertEquals(listOf("The Lighthouse Files", "Northern Route"), names(state.items))
        // Going back to movies shows the saved category and window straight away, without waiting.
        library.open(LibraryKind.MOVIES)
        state = library.state!!
        assertEquals("movies:13", state.category?.id)
        assertEquals("Film 250", state.items[0].name)
        // Each category list and each category was asked for once.
        assertEquals(1, http.actions.count { it == "get_vod_categories" })
        assertEquals(4, http.actions.count { it == "get_vod_streams" })
    }

    @Test
    fun showsMovieDetailsAndSeriesSeasonsAndEpisodes() {
        val library = library()
        library.bind()
        library.open(LibraryKind.MOVIES)
        library.select(library.synced().items.first { it.name == "Paper Lanterns" })
        // The movie's details arrive after the item shows, so the wait is on the plot itself.
        var state = library.await { !it.busy && it.details?.metadata?.plot != null }
        assertEquals("Two strangers share a flat during a festival week.", state.details!!.metadata.plot)
        // 5580 seconds is 93 minutes.
        assertEquals(5580L, state.details!!.metadata.durationSeconds)
        assertEquals("Kenji Mori, Ana Ruiz", state.details!!.metadata.cast)

        library.open(LibraryKind.SERIES)
        library.select(library.synced().items.first { it.name == "The Lighthouse Files" })
        state = library.await { !it.busy && it.seasons.isNotEmpty() }
        // Seasons are listed by number, and the second season is selected next.
        assertEquals(listOf(1, 2), state.seasons.map { it.number })
        library.selectSeason(state.seasons[1])
        state = library.await { !it.busy && it.episodes.isNotEmpty() }
        assertEquals(listOf("Cold Water", "The Ledger"), state.episodes.map { it.name })
        assertEquals(listOf(1, 2), state.episodes.map { it.episodeNumber })
        // back returns true and clears the selected season.
        assertTrue(library.back())
        assertNull(library.state!!.season)
    }

    @Test
    fun playsAMovieAndAnEpisodeAndAsksThePinForALockedCategory() {
        val parental = LiveParentalControl(context)
        parental.bind(ParentalScope(media.accessId, "scope", "access"))
        // The rule locks category movies:19 for this scope, and setRuleAfterPin must succeed.
        assertTrue(parental.setRuleAfterPin(ParentalRule(ParentalRuleKind.MOVIE_CATEGORY, "movies:19"), true))
        var prompt: (() -> Unit)? = null
        val library = library(parental)
        // The handler only stores the callback; calling it later acts as the accepted PIN.
        library.setParentalPromptHandler { prompt = it }
        library.bind()
        library.open(LibraryKind.MOVIES)
        var state = library.synced()
        library.select(state.items.first { it.name == "The Quiet Harbour" })
        library.await { !it.busy }
        library.playMovie()
        state = library.await { !it.busy && library.playback != null }
        val movie = library.playback!!
        // The playback URI carries the configured username and password in its path.
        assertEquals("https://xtream.standin/movie/tv-viewer-4821/Kp7wX2q9Lm/2001.mp4", movie.uri)
        assertEquals("movie", movie.analytics?.kind)
        assertEquals("movies:2001", movie.analytics?.contentRef)
        // The URI is fetched for real and must answer 200.
        assertEquals(200, (URL(movie.uri).openConnection() as HttpsURLConnection).responseCode)

        // Two backs leave the details and return to the category's list.
        library.back(); library.back()
        val adult = library.state!!.categories.first { it.id == "movies:19" }
        library.selectCategory(adult)
        state = library.state!!
        assertEquals("Contenu Films verrouillé. Validez avec le PIN.", state.parentalMessage)
        // The locked category does not open: the message appears and the first category stays
        // selected.
        assertEquals("movies:11", state.category?.id)
        prompt!!()
        // Once the prompt callback runs, the locked category opens and the message is cleared.
        state = library.await { it.category?.id == "movies:19" && it.items.isNotEmpty() }
        assertEquals(listOf("Midnight Room"), names(state.items))
        assertNull(state.parentalMessage)

        library.open(LibraryKind.SERIES)
        library.select(library.synced().items.first { it.name == "Northern Route" })
        library.selectSeason(library.await { !it.busy && it.seasons.isNotEmpty() }.seasons[0])
        state = library.await { !it.busy && it.episodes.isNotEmpty() }
        library.playEpisode(state.episodes[1])
        library.await { !it.busy && library.playback != null }
        val episode = library.playback!!
        // An episode plays by its own episode id, and its analytics name the series it belongs to.
        assertEquals("https://xtream.standin/series/tv-viewer-4821/Kp7wX2q9Lm/300402.mp4", episode.uri)
        assertEquals("episode", episode.analytics?.kind)
        assertEquals("series:3003", episode.analytics?.seriesRef)
    }

    @Test
    fun loadsPostersAndRefusesArtworkThatCarriesTheCredentials() {
        val http = Provider()
        // Leaky's icon URL carries the username in its query; the icon URL for Salt and Stone does
        // not.
        http.documentaries = JSONArray().put(JSONObject().put("stream_id", 5001).put("name", "Leaky").put("category_id", "13")
            .put("stream_icon", "https://art.standin/movie/2005.png?user=${StandIns.XTREAM_USERNAME}"))
            .put(JSONObject().put("stream_id", 2005).put("name", "Salt and Stone").put("category_id", "13")
                .put("stream_icon", "https://art.standin/movie/2005.png"))
        val library = library()
        library.bind(http)
        library.open(LibraryKind.MOVIES)
        library.selectCategory(library.synced().categories.first { it.id == "movies:13" })
        val items = library.await { it.category?.id == "movies:13" && it.items.size == 2 && !it.busy }.items
        // The artwork whose URL holds the credentials gets no key, so it is never fetched.
        assertNull(items.first { it.name == "Leaky" }.metadata.artworkKey)
        val key = items.first { it.name == "Salt and Stone" }.metadata.artworkKey!!
        var bytes: ByteArray? = null
        // The bytes are handed to the callback, and the next line waits for them.
        library.artwork(key) { bytes = it }
        library.await { bytes != null }
        // Masking with 0xff turns each signed byte into a value from 0 to 255, so the first four
        // bytes can be compared with the PNG signature.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), bytes!!.take(4).map { it.toInt() and 0xff })
    }

    @Test
    fun searchesTheLocalCatalogueByName() {
        val library = library()
        library.bind()
        library.open(LibraryKind.SERIES)
        // Both kinds are synced first, so the store holds both movies and series.
        library.synced()
        library.open(LibraryKind.MOVIES)
        library.synced()
        // The store refuses the main thread, so the search runs where the screen's debouncer would.
        fun search(query: String, kind: LibraryKind) = names(Executors.newSingleThreadExecutor().submit(Callable { library.localSearch(query, kind) }).get())
        // The test expects case-insensitive matching on part of the name, limited to the kind
        // asked for, with results in name order. For example, t returns every movie whose name
        // contains t or T.
        assertEquals(listOf("The Quiet Harbour"), search("harbour", LibraryKind.MOVIES))
        assertEquals(listOf("Northern Route"), search("ROUTE", LibraryKind.SERIES))
        assertEquals(listOf("Cities at Night", "Midnight Room", "Paper Lanterns", "Salt and Stone", "The Long Detour", "The Quiet Harbour"),
            search("t", LibraryKind.MOVIES))
        assertTrue(search("harbour", LibraryKind.SERIES).isEmpty())
    }

    @Test
    fun aPageMergedAfterASearchDiscoveryListsBeforeItAndCountsOnlyItsOwnRows() {
        // The store is used directly, and its calls run on another thread because it refuses the
        // main thread.
        val store = AndroidLibraryCatalogueStore(context, timing = {})
        val category = LibraryCategory("90", "Festival", LibraryKind.MOVIES)
        fun item(id: String, name: String) = LibraryItem(id, name, category.id, LibraryKind.MOVIES)
        val (listed, rowsSeen) = Executors.newSingleThreadExecutor().submit(Callable {
            val source = store.prepareSource(media.accessId, MediaProtocol.XTREAM, LibraryConnectionIdentity.fingerprint(media))
            // A sync of the category begins at time 1, a search discovery is saved at time 2, then
            // page 1 is merged at time 3.
            store.beginSync(source, category, nowMillis = 1L)
            store.saveSearchDiscovery(source, listOf(item("9001", "Found by search")), emptyMap(), 2L)
            store.mergePage(source, category, 1, listOf(item("9002", "Merged page")), null, nowMillis = 3L)
            names(store.window(source, LibraryKind.MOVIES, category.id).items) to store.syncState(source, category)!!.rowsSeen
        }).get()
        // The merged page lists before the search result, and rowsSeen counts only the page's one
        // row.
        assertEquals(listOf("Merged page", "Found by search") to 1L, listed to rowsSeen)
    }

    @Test
    fun prewarmsTheCatalogueOfAnotherAccessInTheBackground() {
        val store = AndroidLibraryCatalogueStore(context)
        val main = Handler(Looper.getMainLooper())
        var disposed = false
        // The connection's dispose callback sets disposed, which the loop below takes as the sign
        // that the background sync has finished.
        val sync = LibraryOtherAccessSync(store, Executors.newSingleThreadExecutor(), LibrarySyncScheduler { main.post { it() } },
            Executor { main.post(it) }, { LibraryBackgroundConnection(adapter()) { disposed = true } })
        // The session state lists the access for a logged-in member.
        sync.updateAuthorization(SessionController.UiState(loggedIn = true, accesses = listOf(
            MemberAccess(media.accessId, "harbour", "Harbour TV", null, "2030-01-01", "available", false, "xtream"))))
        sync.remember(media)
        // The test expects that making another access active and idle starts the prewarm of the
        // remembered one.
        sync.setActive(StandIns.STALKER_ACCESS_ID, idle = true)
        val deadline = System.nanoTime() + 30_000_000_000L
        // The loop idles the main looper for up to thirty seconds, until the background connection
        // is disposed.
        while (!disposed) { shadowOf(Looper.getMainLooper()).idle(); check(System.nanoTime() < deadline); Thread.sleep(10) }
        val counts = Executors.newSingleThreadExecutor().submit(Callable {
            val source = store.prepareSource(media.accessId, MediaProtocol.XTREAM, LibraryConnectionIdentity.fingerprint(media))
            store.count(source, LibraryKind.MOVIES) to store.count(source, LibraryKind.SERIES)
        }).get()
        // The stored catalogue holds seven movies and three series.
        assertEquals(7 to 3, counts)
    }

    @Test
    fun aFailingProviderKeepsTheStoredCatalogueAndRetryReloadsIt() {
        val http = Provider()
        // A first controller syncs movies and closes, which leaves the catalogue in the store.
        library().apply { bind(http); open(LibraryKind.MOVIES); synced(); close() }
        http.down = true
        val library = library()
        library.bind(http)
        library.open(LibraryKind.MOVIES)
        var state = library.await { !it.syncing && it.items.isNotEmpty() }
        // The provider fails, yet the stored items still show, with failed set.
        assertTrue(state.failed)
        assertEquals(listOf("The Quiet Harbour", "Paper Lanterns"), names(state.items))
        http.down = false
        library.retry()
        // Three category requests in all: the first sync, the failed one and the retry.
        state = library.await { !it.syncing && !it.failed && http.actions.count { action -> action == "get_vod_categories" } == 3 }
        assertEquals(4, state.categories.size)
        assertEquals(listOf("The Quiet Harbour", "Paper Lanterns"), names(state.items))
    }
}
