/*
 * Drives a SearchCoordinator end to end on Robolectric, checking seeding, paging, live projection
 * and offline behaviour. Each test builds a coordinator whose three workers are single-thread
 * executors and whose main executor and scheduler post to the main looper. It then binds the
 * coordinator to a SearchGateway and reads the SearchState it publishes. Provider wraps the real
 * HTTP client, records every provider action and appends 45 "Film" movies to the VOD list, so
 * paging and once-only catalogue reads can be checked. Results arrive through main-looper posts,
 * so every wait goes through await, which advances the looper clock in 100 ms steps until a
 * predicate holds or 30 seconds pass.
 */
package biz.alvavan.universalplayer.media.search

import android.app.Application
import android.os.Handler
import android.os.Looper
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.library.LibraryArtworkTask
import biz.alvavan.universalplayer.media.library.LibraryItem
import biz.alvavan.universalplayer.media.library.LibraryKind
import biz.alvavan.universalplayer.media.library.LibraryPage
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveChannel
import biz.alvavan.universalplayer.media.live.ProviderHttp
import biz.alvavan.universalplayer.media.live.ProviderResponse
import biz.alvavan.universalplayer.media.live.UrlConnectionProviderHttp
import biz.alvavan.universalplayer.media.live.XtreamConfig
import biz.alvavan.universalplayer.ui.SearchStatusPresentation
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIns

/**
 * Search (job 10) through SearchCoordinator joined as PocApplication.search joins it, over
 * AndroidSearchIndex, with SearchGateway seeding from the stand-in Xtream provider.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchJobsTest {
    /**
     * StandIns.start() runs once for the class, before any test, because every test reads through
     * those servers.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun servers() = StandIns.start()
    }

    /**
     * Robolectric's application context, passed to each AndroidSearchIndex that search() builds.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val config = XtreamConfig("https://xtream.standin", StandIns.XTREAM_USERNAME, StandIns.XTREAM_PASSWORD)
    /**
     * A fixed 64-character value; each test passes this same field to every bind and acceptLive
     * call it makes.
     */
    private val fingerprint = "a".repeat(64)

    /** The stand-in provider with 45 extra "Film" movies in Drama. */
    private class Provider : ProviderHttp {
        // Requests are passed on to the real client, so every body comes from the servers started
        // in the companion object.
        private val real = UrlConnectionProviderHttp()
        // The action names in the order they were requested; the first test compares the whole
        // list to prove each catalogue was fetched exactly once.
        val actions = mutableListOf<String>()

        override fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse {
            // The lock guards the list because execute can run on worker threads. The !! makes a
            // URL without a lowercase action parameter throw instead of being recorded.
            synchronized(actions) { actions += Regex("action=([a-z_]+)").find(url)!!.groupValues[1] }
            val response = real.execute(url, headers, cancellation)
            // Only the VOD stream list is altered; every other action returns the real response
            // unchanged.
            if ("action=get_vod_streams" !in url) return response
            val rows = JSONArray(response.body)
            repeat(45) {
                // Each pass adds one movie in category 11. For it = 7 this gives stream id 5007
                // and the name "Film 07", so the ids run from 5000 to 5044.
                rows.put(JSONObject().put("stream_id", 5000 + it).put("name", "Film %02d".format(it)).put("category_id", "11")
                    .put("stream_type", "movie"))
            }
            // The rebuilt response always reports status 200, whatever status the real call
            // returned.
            return ProviderResponse(200, rows.toString())
        }
    }

    /**
     * Every call builds a fresh coordinator with its own index and its own three worker threads,
     * so the two coordinators in one test share nothing but the context.
     */
    private fun search(): SearchCoordinator {
        val main = Handler(Looper.getMainLooper())
        return SearchCoordinator(
            index = AndroidSearchIndex(context),
            localWorker = Executors.newSingleThreadExecutor(),
            providerWorker = Executors.newSingleThreadExecutor(),
            indexWorker = Executors.newSingleThreadExecutor(),
            main = Executor { main.post(it) },
            scheduler = SearchV2Scheduler { delay, action ->
                val runnable = Runnable { action() }
                // Delayed actions become main-looper posts, so idleFor in await fires them once
                // the simulated clock reaches their delay.
                main.postDelayed(runnable, delay)
                // The returned task cancels by removing exactly this runnable from the main
                // handler.
                SearchV2Task { main.removeCallbacks(runnable) }
            },
        )
    }

    /**
     * The artwork loader calls ready(null) at once, so no image work holds up results. searchPage
     * is null unless a test supplies a portal search.
     */
    private fun gateway(
        xtream: XtreamConfig? = config,
        http: ProviderHttp = Provider(),
        searchPage: ((LibraryKind, String, Int, LiveCancellation) -> LibraryPage)? = null,
    ) = SearchGateway(xtream, searchPage, null, "search", { _, ready -> LibraryArtworkTask {}.also { ready(null) } }, http)

    /** Runs the main looper (and its delayed timers) until [done] holds. */
    private fun SearchCoordinator.await(done: (SearchState) -> Boolean): SearchState {
        // 30 seconds of wall-clock time, in nanoseconds.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (true) {
            // Runs all main-looper work that falls due within the next 100 ms of simulated time,
            // including the delays posted by the scheduler.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // The first state that satisfies done is returned.
            state.takeIf(done)?.let { return it }
            // On timeout, the message lists the state and its document titles to show where the
            // search stopped.
            check(System.nanoTime() < deadline) { "timed out in $state ${state.documents.map { it.title }}" }
            // The real sleep gives the worker threads time to progress between polls.
            Thread.sleep(10)
        }
    }

    private fun SearchCoordinator.seeded(backend: SearchGateway) {
        // Binds every SearchKind, so the coverage map can reach the three COMPLETE entries that
        // the wait below requires.
        bind(StandIns.XTREAM_ACCESS_ID, MediaProtocol.XTREAM, fingerprint, SearchKind.entries.toSet()) { backend }
        setActive(true)
        await { !it.indexing && it.coverage.size == 3 && it.coverage.values.all { c -> c == SearchCoverage.COMPLETE } }
    }

    /**
     * Keeps the order in which the state lists documents.
     */
    private fun SearchState.titles(kind: SearchKind) = documents.filter { it.kind == kind }.map { it.title }

    @Test
    fun findsLiveMoviesAndSeriesFromTheSeededIndexInPages() {
        val http = Provider()
        val search = search()
        search.seeded(gateway(http = http))
        assertEquals(SearchCoverage.COMPLETE, search.state.coverage[SearchKind.LIVE])
        search.setQuery("harbour")
        // Waits for the local index answer, not only for loading to end, since an empty result
        // also ends loading.
        var state = search.await { !it.localLoading && it.documents.isNotEmpty() }
        assertEquals(listOf("Harbour News 24"), state.titles(SearchKind.LIVE))
        assertEquals(listOf("The Quiet Harbour"), state.titles(SearchKind.MOVIES))
        // The provider id carries the kind as a prefix to the stream id.
        assertEquals("movies:2001", state.documents.first { it.kind == SearchKind.MOVIES }.providerId)
        assertEquals(R.string.search_v2_ready, SearchStatusPresentation.resource(state))
        search.setQuery("route")
        state = search.await { !it.localLoading && it.documents.isNotEmpty() }
        assertEquals(listOf("Northern Route"), state.titles(SearchKind.SERIES))

        search.setQuery("film")
        state = search.await { !it.localLoading && it.documents.isNotEmpty() }
        // All 45 added films match "film". The first page holds 20 of them, and MOVIES is the only
        // kind reported as having more.
        assertEquals(20, state.titles(SearchKind.MOVIES).size)
        assertEquals(setOf(SearchKind.MOVIES), state.more)
        search.more(SearchKind.MOVIES)
        // The second page brings the total to 40, and "Film 39" comes last, so pages follow title
        // order.
        state = search.await { !it.localLoading && it.documents.size == 40 }
        assertEquals("Film 39", state.documents.last().title)
        search.more(SearchKind.MOVIES)
        // The third page adds the remaining 5, for 45, after which no kind has more.
        state = search.await { !it.localLoading && it.documents.size == 45 }
        assertTrue(state.more.isEmpty())
        // The whole catalogue was read once per kind, and a second activation reads nothing again.
        search.setActive(false)
        search.setActive(true)
        search.await { !it.indexing }
        assertEquals(listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series",
            "get_live_categories", "get_live_streams"), http.actions)
    }

    @Test
    fun indexesTheChannelsThatTheLiveControllerProjects() {
        val search = search()
        // Channel 101 is titled "Harbour News 24" and 777 is "Harbour Weather", so both titles
        // match "harbour".
        val channels = listOf(LiveChannel("101", "Harbour News 24", "1"), LiveChannel("777", "Harbour Weather", "1"))
        // A STALKER binding with no Xtream config and only the LIVE kind, so live documents can
        // come only from acceptLive.
        search.bind(StandIns.XTREAM_ACCESS_ID, MediaProtocol.STALKER, fingerprint, setOf(SearchKind.LIVE)) { gateway(xtream = null) }
        search.setActive(true)
        // acceptLive is called only once the binding has produced a source.
        search.await { search.source != null }
        search.acceptLive(StandIns.XTREAM_ACCESS_ID, MediaProtocol.STALKER, fingerprint, channels)
        search.setQuery("harbour")
        val state = search.await { it.documents.size == 2 }
        assertEquals(listOf("Harbour News 24", "Harbour Weather"), state.titles(SearchKind.LIVE))
        // Live coverage stays PARTIAL when its documents come only from projected channels.
        assertEquals(SearchCoverage.PARTIAL, state.coverage[SearchKind.LIVE])

        // Once the provider's own live list is seeded (Xtream), projected channels are not added.
        val xtream = search()
        xtream.seeded(gateway())
        xtream.acceptLive(StandIns.XTREAM_ACCESS_ID, MediaProtocol.XTREAM, fingerprint, channels)
        xtream.setQuery("weather")
        // Two simulated seconds let any delayed query work fire before the state is read. "Harbour
        // Weather" is then still absent, because the seeded Xtream index ignores the projected
        // channels.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(xtream.await { !it.localLoading }.documents.isEmpty())
    }

    @Test
    fun offlineTheIndexStillAnswersAndAOneLetterQueryAsksNothing() {
        val asked = mutableListOf<String>()
        // The portal records every query it is asked and always answers with one "Harbour Lights"
        // item for the requested kind and a null next value.
        val portal: (LibraryKind, String, Int, LiveCancellation) -> LibraryPage = { kind, query, _, _ ->
            synchronized(asked) { asked += query }
            LibraryPage(listOf(LibraryItem("${kind.name.lowercase()}:vod:9", "Harbour Lights", "movies:vod:*", kind)), null)
        }
        val search = search()
        search.seeded(gateway(searchPage = portal))
        // While offline only the seeded index answers, so the portal item cannot appear yet.
        search.setOffline(true)
        search.setQuery("harbour")
        var state = search.await { !it.localLoading && it.documents.isNotEmpty() }
        // Exactly two local hits, the movie before the channel.
        assertEquals(listOf("The Quiet Harbour", "Harbour News 24"), state.documents.map { it.title })
        assertEquals(R.string.search_v2_offline, SearchStatusPresentation.resource(state))
        search.setOffline(false)
        state = search.await { !it.providerLoading && "Harbour Lights" in it.titles(SearchKind.MOVIES) }
        // Back online, the portal has been asked twice, both times with the same query.
        assertEquals(listOf("harbour", "harbour"), asked)
        // A one-letter query: even after two simulated seconds the count stays at 2, so the portal
        // receives no new query.
        search.setQuery("h")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        search.await { !it.localLoading }
        assertEquals(2, asked.size)
    }
}
