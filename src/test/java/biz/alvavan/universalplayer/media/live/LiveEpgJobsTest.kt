/*
 * Tests the Xtream live adapter and the guide coordinator against an in-process HTTP server that
 * records each request's decoded query and Accept header, then replies through the swappable
 * answer function. Tests build the adapter with xtream() and either call it directly or hand it to
 * an EpgCoordinator. The coordinator's background work runs on worker and io, while its
 * main-executor tasks wait in mainQueue. They run only when until() drains that queue on the test
 * thread, so no coordinator callback fires unless a test is waiting. The fixed clock makes the
 * provider's 12:00 listing the current programme.
 */
package biz.alvavan.universalplayer.media.live

import android.app.Application
import biz.alvavan.universalplayer.api.Capabilities
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.AndroidEpgStore
import biz.alvavan.universalplayer.media.epg.EpgDiagnostics
import biz.alvavan.universalplayer.media.epg.EpgEvent
import biz.alvavan.universalplayer.media.epg.EpgPresentation
import biz.alvavan.universalplayer.media.epg.EpgScope
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Live TV over Xtream (jobs 1-4) against a local player_api.php, with the adapter built as
 * LiveAdapterFactory builds it for XTREAM, and the guide through an EpgCoordinator over
 * AndroidEpgStore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveEpgJobsTest {
    /**
     * 12:10 UTC falls inside the second of the provider's listings (12:00 to 12:30), so that
     * listing is "current" and the 12:30 one is "next".
     */
    private val now = Instant.parse("2026-03-02T12:10:00Z")
    private val clock = Clock.fixed(now, ZoneOffset.UTC)
    /**
     * Holds one map per received request: the decoded query parameters plus a "path" entry, so
     * tests can compare the exact parameters sent. It is copy-on-write because the server thread
     * appends while the test thread reads.
     */
    private val requests = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Holds the Accept header of each request, in the same order as requests, or null when the
     * header is absent.
     */
    private val headers = CopyOnWriteArrayList<String?>()
    /**
     * Returns the status and body for a decoded query. Tests replace it to inject errors or odd
     * rows, and assign ::provider again to restore the normal catalogue.
     */
    private var answer: (Map<String, String>) -> Pair<Int, String> = ::provider
    /**
     * This is the title of every channel's 12:00 listing. provider reads it on each guide request,
     * so changing it changes later answers.
     */
    private var guideTitle = "Journal"
    /**
     * Port 0 lets the operating system choose a free port; start() reads the real port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val worker = Executors.newSingleThreadExecutor()
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Tasks the coordinator posts to its main executor collect here and run on the test thread
     * only inside until(), which plays the role of a UI thread.
     */
    private val mainQueue = LinkedBlockingQueue<Runnable>()
    private val main = Executor { mainQueue.put(it) }
    /**
     * One shared token is passed to every adapter call and is never cancelled in these tests.
     */
    private val token = LiveCancellation()
    private lateinit var base: String

    @Before
    fun start() {
        // A single handler on "/" receives every path, and the recorded path lets tests check that
        // the adapter called player_api.php under the /xt prefix.
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            // The "path" entry is added after the query, so it overrides any query parameter that
            // is itself named path.
            requests += query + ("path" to exchange.requestURI.path)
            headers += exchange.requestHeaders.getFirst("Accept")
            val (status, body) = answer(query)
            val bytes = body.toByteArray()
            // The length sent is the byte count of the UTF-8 body, not its character count,
            // because titles such as Météo contain multi-byte characters.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The base ends in /xt so the tests can see that the adapter keeps the configured path
        // prefix in both API and playback URLs.
        base = "http://127.0.0.1:${server.address.port}/xt"
    }

    @After
    fun stop() {
        server.stop(0)
        // shutdownNow interrupts any guide fetch or store task a test left running, so it cannot
        // spill into the next test.
        worker.shutdownNow()
        io.shutdownNow()
    }

    /**
     * Produces standard Base64 of the UTF-8 bytes. The provider sends listing titles and
     * descriptions this way, so the adapter has to decode them before the titles compared in job3
     * can match.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Builds one guide row. The description is the title plus " (desc)", and start and stop are
     * epoch seconds written as JSON strings rather than numbers.
     */
    private fun listing(id: String, title: String, start: String, end: String) =
        """{"id":"$id","title":"${b64(title)}","description":"${b64("$title (desc)")}",""" +
            """"start_timestamp":"${Instant.parse(start).epochSecond}","stop_timestamp":"${Instant.parse(end).epochSecond}"}"""

    /**
     * The default responder dispatches on the action parameter and answers "[]" for any other
     * action. Stream 11 uses a numeric id with catch-up fields, while stream 12 uses a string id
     * and omits them, so the adapter must accept both shapes.
     */
    private fun provider(query: Map<String, String>): Pair<Int, String> = 200 to when (query["action"]) {
        "get_live_categories" -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]"""
        "get_live_streams" -> """[{"stream_id":11,"name":"Info 1","category_id":"1","stream_type":"live","num":1,"tv_archive":1,"tv_archive_duration":"7"},
            {"stream_id":"12","name":"Info 2","category_id":"1"}]"""
        "get_simple_data_table" -> {
            // Listing ids are prefixed with the requested stream id, so channel 12's 12:00 listing
            // is "12-2". The fourth listing lies far before the clock, and neither job3 nor the
            // secret-row test gets it back.
            val s = query["stream_id"]
            """{"epg_listings":[${listing("$s-1", "Matin", "2026-03-02T11:00:00Z", "2026-03-02T12:00:00Z")},
                ${listing("$s-2", guideTitle, "2026-03-02T12:00:00Z", "2026-03-02T12:30:00Z")},
                ${listing("$s-3", "Météo", "2026-03-02T12:30:00Z", "2026-03-02T13:00:00Z")},
                ${listing("$s-4", "Hier", "2026-02-20T12:00:00Z", "2026-02-20T13:00:00Z")}]}"""
        }
        else -> "[]"
    }

    // Built the way LiveAdapterFactory.create(XTREAM, config, serial) builds it.
    private fun xtream(user: String = "demo user") =
        XtreamLiveAdapter(config = XtreamConfig("$base/", user, "s3cret-pass"), http = UrlConnectionProviderHttp(), mtbHistoricalEpg = false)

    /**
     * Builds a coordinator for access 7 over the given store, using the two background executors
     * and the queued main executor. It calls changed after state updates, and changed defaults to
     * a no-op.
     */
    private fun coordinator(adapter: LiveAdapter, store: AndroidEpgStore, changed: () -> Unit = {}) = EpgCoordinator(
        accessId = 7, protocol = MediaProtocol.XTREAM, adapter = adapter, worker = worker, main = main,
        clock = clock, store = store, ioWorker = io, changed = changed,
    )

    // Runs main-executor tasks on this thread until the condition holds.
    private fun until(condition: () -> Boolean) {
        // The wait is limited to 20 seconds of wall-clock time, after which the test fails with
        // "timed out".
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out")
            // The 20 ms poll timeout rechecks the condition even when nothing is queued, for
            // example while a background fetch is still running.
            mainQueue.poll(20, TimeUnit.MILLISECONDS)?.run()
        }
    }

    /**
     * Returns the LiveError carried by a LiveFailure, or null when the block completes. Any other
     * exception propagates and fails the test.
     */
    private fun failure(block: () -> Unit): LiveError? = try {
        block(); null
    } catch (error: LiveFailure) {
        error.reason
    }

    /**
     * Counts the guide requests made so far. job3 uses it to prove that a second coordinator reads
     * the store instead of the server.
     */
    private fun guideCalls() = requests.count { it["action"] == "get_simple_data_table" }

    @Test
    fun job1_categoriesAndTheChannelsOfOneCategory() {
        val adapter = xtream()
        val categories = adapter.loadCategories(token)
        assertEquals(listOf(LiveCategory("1", "News"), LiveCategory("2", "Sport")), categories)
        val channels = adapter.loadChannels(categories[0], token)
        assertEquals(listOf("11" to "Info 1", "12" to "Info 2"), channels.map { it.id to it.name })
        // Stream 11 sent tv_archive 1 and the string "7" as its duration, which come back as
        // catch-up enabled and 7 days.
        assertEquals(true, channels[0].hasCatchup)
        assertEquals(7, channels[0].catchupDays)
        // The server decoded the username from its %20 form. The request carries the credentials,
        // the action and the chosen category, and went to player_api.php under the /xt prefix.
        assertEquals(mapOf("username" to "demo user", "password" to "s3cret-pass", "action" to "get_live_streams", "category_id" to "1", "path" to "/xt/player_api.php"), requests.last())
        assertEquals("application/json", headers.last())
    }

    @Test
    fun job2_playbackSourceOnlyForAListedChannel() {
        val adapter = xtream()
        val channel = adapter.loadChannels(adapter.loadCategories(token)[0], token)[0]
        // The playback address joins the base, /live/, the percent-encoded username (a space
        // becomes %20), the password and the stream id.
        assertEquals("$base/live/demo%20user/s3cret-pass/11", adapter.preparePlayback(channel, token).uri)
        // Channel 13 was never listed, so preparing it fails as an invalid response instead of
        // producing an address.
        assertEquals(LiveError.INVALID_RESPONSE, failure { adapter.preparePlayback(LiveChannel("13", "Autre", "1"), token) })
    }

    @Test
    fun job3_guideNowNextStoredReadBackExtendedAndStepped() {
        // This test uses its own database file, so its stored guide does not mix with the file
        // used by the stale-source test.
        val store = AndroidEpgStore(RuntimeEnvironment.getApplication(), "jobs_epg.db")
        val adapter = xtream()
        val channels = adapter.loadChannels(adapter.loadCategories(token)[0], token)
        var changes = 0
        val coordinator = coordinator(adapter, store) { changes++ }
        coordinator.setCatalogue(channels)
        coordinator.setChannels(channels, focusedChannelId = "11")
        // Each status change reaches the coordinator's state through mainQueue, so this wait is
        // what lets both channels become READY.
        until { channels.all { coordinator.state(it.id).status == ChannelEpgStatus.READY } }
        val events = coordinator.state("11").events
        assertEquals(listOf("Matin", "Journal", "Météo"), events.map { it.title })
        // At 12:10 the current event is Journal, and its description was decoded from Base64 as
        // the title plus " (desc)".
        assertEquals("Journal (desc)", EpgPresentation.current(events, now)?.description)
        assertEquals("Météo", EpgPresentation.next(events, now)?.title)
        // Event ids keep the provider's listing ids, so channel 12's current programme is "12-2".
        assertEquals("12-2", EpgPresentation.current(coordinator.state("12").events, now)?.eventId)
        assertTrue(changes > 0)

        // A second coordinator over the same store shows the stored guide without asking again.
        val calls = guideCalls()
        // A fresh adapter and coordinator share only the store with the first pair.
        val reread = coordinator(xtream(), store)
        reread.setCatalogue(channels)
        reread.setChannels(channels, focusedChannelId = "11")
        until { reread.state("11").status == ChannelEpgStatus.READY }
        assertEquals(events, reread.state("11").events)
        // No guide request was added, so the events above came from the store alone.
        assertEquals(calls, guideCalls())

        val window = coordinator.window
        assertTrue(coordinator.extendWindow(1))
        // One extension step moves the window end out by 3 × 3600 seconds, and extendWindow
        // returns true when it does so.
        assertEquals(window.end.plusSeconds(3 * 3600L), coordinator.window.end)
        val current = events[1]
        var next: EpgEvent? = null
        var previous: EpgEvent? = null
        // Asks for the event after Journal (direction 1). The callback is delivered through
        // mainQueue, so until() has to run before next is set.
        assertTrue(coordinator.requestAdjacentEvent("11", now, current.eventId, 1) { next = it })
        until { next != null }
        assertEquals("Météo", next?.title)
        // Direction -1 from Journal gives the preceding listing, Matin.
        assertTrue(coordinator.requestAdjacentEvent("11", now, current.eventId, -1) { previous = it })
        until { previous != null }
        assertEquals("Matin", previous?.title)
        coordinator.close()
        reread.close()
    }

    @Test
    fun job4_favoritesRecentsAndLastLivePersistPerAccess() {
        val context = RuntimeEnvironment.getApplication()
        // The id containing a control character is not kept, so only the two plain ids come back
        // from a new store instance.
        AndroidPrivateFavoritesStore(context).save(7, MediaProtocol.XTREAM, setOf("11", "12", "bad\u0001id"))
        assertEquals(setOf("11", "12"), AndroidPrivateFavoritesStore(context).load(7, MediaProtocol.XTREAM))
        // Favorites are stored per access and protocol, so access 8 sees none of access 7's ids.
        assertEquals(emptySet<String>(), AndroidPrivateFavoritesStore(context).load(8, MediaProtocol.XTREAM))

        val seven = RecentChannelScope(7, MediaProtocol.XTREAM)
        LocalRecentChannelsStore(context).apply {
            record(seven, RecentLiveChannel("11", "1"))
            record(seven, RecentLiveChannel("12", "1"))
            // Recording 11 again moves it to the front instead of adding a duplicate, so the list
            // reads most recent first: 11, then 12.
            record(seven, RecentLiveChannel("11", "1"))
        }
        assertEquals(listOf("11", "12"), LocalRecentChannelsStore(context).load(seven).map { it.channelId })
        assertTrue(LocalRecentChannelsStore(context).load(RecentChannelScope(8, MediaProtocol.XTREAM)).isEmpty())

        val media = MediaConfigSummary(
            7, "mtb_ultimate", MediaProtocol.XTREAM, true, Capabilities(true, true, true, true, true), null, null,
            XtreamConfig(base, "demo user", "s3cret-pass"),
        )
        val directory = File(context.noBackupFilesDir, "last-live")
        // LastLiveScope.from combines the media summary with a member key, and !! asserts that it
        // yields a scope for this Xtream access.
        val scope = LastLiveScope.from(media, "member-1")!!
        FileLastLiveStore(directory).record(scope, LastLiveBookmark("12", "1"))
        assertEquals(LastLiveBookmark("12", "1"), FileLastLiveStore(directory).load(scope))
        // Bookmarks are separated by access id and by member: changing either one finds nothing.
        assertNull(FileLastLiveStore(directory).load(LastLiveScope.from(media.copy(accessId = 8), "member-1")!!))
        assertNull(FileLastLiveStore(directory).load(LastLiveScope.from(media, "member-2")!!))
    }

    @Test
    fun authZeroInUserInfoIsAnAuthorizationFailure() {
        // auth 0 inside a 200 response counts as an authorization failure, the same as the plain
        // HTTP 401 tried next.
        answer = { 200 to """{"user_info":{"auth":0,"status":"Expired"}}""" }
        assertEquals(LiveError.AUTHORIZATION, failure { xtream().loadCategories(token) })
        answer = { 401 to "" }
        assertEquals(LiveError.AUTHORIZATION, failure { xtream().loadCategories(token) })
    }

    @Test
    fun rowsWithAForeignCategoryOrBadIdsAreRefused() {
        val adapter = xtream()
        val news = adapter.loadCategories(token)[0]
        // Each row must be refused: one in category 2 while News is requested, one with a
        // leading-zero string id and no category, one with a negative id, and one whose
        // stream_type is movie.
        for (row in listOf(
            """{"stream_id":11,"name":"A","category_id":"2"}""",
            """{"stream_id":"011","name":"A"}""",
            """{"stream_id":-3,"name":"A"}""",
            """{"stream_id":11,"name":"A","stream_type":"movie"}""",
        )) {
            answer = { 200 to "[$row]" }
            // The row itself is the assertion message, so a failure shows which row was accepted.
            assertEquals(row, LiveError.INVALID_RESPONSE, failure { adapter.loadChannels(news, token) })
        }
        answer = ::provider
        // provider answers every stream request with rows of category 1, so asking for the
        // unlisted category 9 gets only rows of a foreign category.
        assertEquals(LiveError.INVALID_RESPONSE, failure { adapter.loadChannels(LiveCategory("9", "Hidden"), token) })
        // Two categories share id "1", which fails the whole category list.
        answer = { 200 to """[{"category_id":"1","category_name":"News"},{"category_id":"1","category_name":"Other"}]""" }
        assertEquals(LiveError.INVALID_RESPONSE, failure { adapter.loadCategories(token) })
    }

    @Test
    fun guideRowsThatCarryASecretAreDropped() {
        // This username has no space, so it appears verbatim inside the guide title set below.
        val adapter = xtream(user = "demo-user")
        val channel = adapter.loadChannels(adapter.loadCategories(token)[0], token)[0]
        // The 12:00 title now contains the username, so that row is dropped and only its
        // neighbours remain.
        guideTitle = "Call demo-user now"
        val window = EpgCoordinator.windowAt(now)
        assertEquals(listOf("Matin", "Météo"), adapter.loadChannelEpg(channel, window, token).map { it.title })
    }

    @Test
    fun aStaleSourceGenerationDropsItsResults() {
        val store = AndroidEpgStore(RuntimeEnvironment.getApplication(), "stale_epg.db")
        val xtream = xtream()
        // Only channel 11 is kept, so exactly one guide request is expected per fetch.
        val channels = xtream.loadChannels(xtream.loadCategories(token)[0], token).take(1)
        val provenance = AtomicReference("source-1")
        // Delegates everything to the Xtream adapter except epgTimeProvenance, which reads the
        // reference the server changes mid-request.
        val adapter = object : LiveAdapter by xtream {
            override val epgTimeProvenance: String get() = provenance.get()
        }
        // The first guide answer arrives after the source moved on; only the second one is kept.
        guideTitle = "Stale"
        // The first guide request is answered with "Stale", but provenance becomes source-2 and
        // the title "Fresh" while it is answered. That result arrives under an outdated source,
        // and the next request returns Fresh.
        answer = { query ->
            provider(query).also {
                if (query["action"] == "get_simple_data_table") {
                    provenance.set("source-2")
                    guideTitle = "Fresh"
                }
            }
        }
        val commits = CopyOnWriteArrayList<Any?>()
        // Records the success field of every db_commit stage. Attempt ids count up from the number
        // of commits recorded so far.
        val diagnostics = object : EpgDiagnostics {
            override val enabled = true
            override fun nextAttemptId() = commits.size + 1L
            override fun emit(scope: EpgScope, stage: String, channelId: String?, attemptId: Long?, fields: Map<String, Any?>) {
                if (stage == "db_commit") commits += fields["success"]
            }
        }
        val coordinator = EpgCoordinator(
            7, MediaProtocol.XTREAM, adapter, worker, main, clock, store, io, diagnostics, changed = {},
        )
        coordinator.setCatalogue(channels)
        coordinator.setChannels(channels, focusedChannelId = "11")
        // Waiting for exactly two guide calls ensures the refetch after the stale answer has
        // happened.
        until { coordinator.state("11").status == ChannelEpgStatus.READY && guideCalls() == 2 }
        assertEquals(listOf("Matin", "Fresh", "Météo"), coordinator.state("11").events.map { it.title })
        // A single commit, and a successful one, shows the stale result never reached the store.
        assertEquals(listOf<Any?>(true), commits)
        coordinator.close()
    }
}
