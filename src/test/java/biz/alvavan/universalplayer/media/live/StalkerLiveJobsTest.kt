/*
 * Drives the Stalker live adapter that LiveAdapterFactory creates for MediaProtocol.STALKER, first
 * over real HTTP to the portal named in portal(), then through Scripted, a ProviderHttp that
 * answers each type/action pair from a lambda and logs calls and headers in order. Every test
 * shares one LiveCancellation token and one diagnostics list, and failure() turns a thrown
 * LiveFailure into its LiveError. The scripted tests change captured counters and page maps
 * between calls to push one adapter into retries, refusals and invalid pages.
 */
package biz.alvavan.universalplayer.media.live

import android.app.Application
import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.epg.EpgHistoryCursor
import biz.alvavan.universalplayer.media.epg.EpgWindow
import biz.alvavan.universalplayer.media.epg.StalkerEpgTimeDiagnostics
import java.net.URI
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandIns

/**
 * Live TV over a Stalker portal, with the adapter built as LiveAdapterFactory builds it for
 * STALKER: the jobs against the stand-in portal, the session and paging rules against a scripted
 * portal end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StalkerLiveJobsTest {
    companion object {
        private const val SERIAL = "0A1B2C3D4E5F6"

        @BeforeClass @JvmStatic
        fun servers() = StandIns.start()
    }

    private val token = LiveCancellation()
    private val diagnostics = CopyOnWriteArrayList<String>()

    /**
     * Each call builds a new adapter, so the portal session lives in the adapter and not in the
     * http passed in; the last phase of the handshake test relies on this to start again from a
     * handshake.
     */
    private fun portal(http: ProviderHttp = UrlConnectionProviderHttp()) =
        LiveAdapterFactory(http) { StalkerEpgTimeDiagnostics.create(true) { diagnostics += it } }.create(
            MediaProtocol.STALKER,
            StalkerConfig("http://stalker.standin/c/", StandIns.STALKER_MAC, null, null),
            SERIAL,
        )

    private fun news(adapter: LiveAdapter) =
        adapter.loadChannels(adapter.loadCategories(token).first { it.name == "News" }, token)

    /**
     * Returns null when block completes, else the reason of the LiveFailure it threw; other
     * exceptions, assertion errors included, propagate.
     */
    private fun failure(block: () -> Unit): LiveError? = try {
        block()
        null
    } catch (error: LiveFailure) {
        error.reason
    }

    @Test
    fun categoriesAndChannels() {
        val adapter = portal()
        val categories = adapter.loadCategories(token)
        assertEquals(listOf("*", "1", "2", "3", "4", "9"), categories.map { it.id })
        assertEquals("News", categories[1].name)
        val progress = mutableListOf<Int>()
        val all = adapter.loadChannels(categories[0], token) { progress += it.size }
        assertEquals(8, all.size)
        // Progress fires once per fetched page with the running total, so a single 8 means all
        // channels came in one page.
        assertEquals(listOf(8), progress)
        val news = adapter.loadChannels(categories[1], token)
        assertEquals(listOf("101", "102"), news.map { it.id })
        assertEquals(listOf("Harbour News 24", "Metro Business"), news.map { it.name })
        assertEquals("1", news[0].number)
        assertEquals(true, news[0].hasCatchup)
        assertTrue(diagnostics.isNotEmpty())
        // Lines must have been written, yet none may contain the serial or the MAC in any letter
        // case.
        assertTrue(diagnostics.none { it.contains(SERIAL) || it.contains(StandIns.STALKER_MAC, ignoreCase = true) })
    }

    @Test
    fun playChannelAndReplayArchivedProgramme() {
        val adapter = portal()
        val channel = news(adapter)[0]
        val live = adapter.preparePlayback(channel, token)
        assertTrue(live.uri, live.uri.startsWith("http://stalker.standin/play/") && live.uri.endsWith("/live/101.ts"))
        assertEquals(200, (URL(live.uri).openConnection() as java.net.HttpURLConnection).responseCode)

        val yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1)
        val archived = adapter.loadEpgHistoryPage(channel, yesterday, EpgHistoryCursor(), token).events
            .first { it.markArchive == true }
        val replay = adapter.prepareReplay(channel, archived, token)
        // Only the path is matched, so a query the adapter adds to the replay link does not affect
        // the check.
        assertTrue(replay.uri, URI(replay.uri).path.endsWith("/archive/${archived.eventId}.ts"))
        assertEquals(200, (URL(replay.uri).openConnection() as java.net.HttpURLConnection).responseCode)
        // Not yet ended, so not archived: refused before the portal is asked.
        val current = adapter.loadChannelEpg(channel, EpgWindow(Instant.now(), Instant.now().plusSeconds(60)), token)[0]
        assertEquals(LiveError.ARCHIVE_UNAVAILABLE, failure { adapter.prepareReplay(channel, current, token) })
    }

    @Test
    fun shortGuideAndPastDayHistory() {
        val adapter = portal()
        val channel = news(adapter)[0]
        val now = Instant.now()
        // The first event must straddle now, so a programme that began before the window opened is
        // still returned.
        val guide = adapter.loadChannelEpg(channel, EpgWindow(now, now.plusSeconds(6 * 3600)), token)
        assertTrue(guide.first().startInstant <= now && guide.first().endInstant > now)
        assertTrue(guide.all { it.channelId == "101" && it.title.isNotBlank() })
        assertEquals("stalker_epg_request_zone_v1:UTC", token.epgRequestTimeProvenance)
        assertTrue("101" in adapter.loadEpgSnapshot(EpgWindow(now, now.plusSeconds(3600)), token).keys)

        val day = LocalDate.now(ZoneOffset.UTC).minusDays(3)
        val page = adapter.loadEpgHistoryPage(channel, day, EpgHistoryCursor(), token)
        assertTrue(page.complete)
        assertEquals(8, page.events.size)
        // The cursor advances to page 2 even though complete is set, so completion is read from
        // complete and not from nextPage.
        assertEquals(2, page.cursor.nextPage)
        assertTrue(page.events.all { it.startInstant.atOffset(ZoneOffset.UTC).toLocalDate() == day })
    }

    /** A portal end that answers each type/action from the test, recording the calls in order. */
    private class Scripted(val answer: (String, Map<String, String>) -> Pair<Int, String>) : ProviderHttp {
        val calls = mutableListOf<String>()
        val headers = mutableListOf<Map<String, String>>()

        override fun execute(url: String, headers: Map<String, String>, cancellation: LiveCancellation): ProviderResponse {
            // The text after the first = is the value; a repeated name keeps its last value, and a
            // URL with no query throws here.
            val query = URI(url).query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val call = "${query["type"]}/${query["action"]}"
            calls += call
            // The this. prefix is required because the parameter headers shadows the field.
            this.headers += headers
            val (status, body) = answer(call, query)
            return ProviderResponse(status, body)
        }
    }

    private fun js(value: String) = 200 to """{"js":$value}"""

    @Test
    fun handshakeFailureAndExpiredTokenAreRetriedOnceThenReported() {
        var handshakes = 0
        var genres = 0
        var refuseGenres = 1
        var refuseHandshakes = 1
        // First load, traced: handshake 1 gets 500 and is retried, handshake 2 gives T2, then the
        // profile; genres 1 gets 401, so handshake 3 (T3) and the profile run again before genres
        // 2 succeeds.
        val http = Scripted { call, _ ->
            when (call) {
                "stb/handshake" -> if (++handshakes <= refuseHandshakes) 500 to "" else js("""{"token":"T$handshakes"}""")
                "stb/get_profile" -> js("""{"id":1}""")
                else -> if (++genres <= refuseGenres) 401 to "" else js("""[{"id":"1","title":"News $SERIAL"}]""")
            }
        }
        val adapter = portal(http)
        // The genre title carries the serial, and the category comes back named Nom indisponible
        // instead.
        assertEquals(listOf(LiveCategory("1", "Nom indisponible")), adapter.loadCategories(token))
        assertEquals(
            listOf("stb/handshake", "stb/handshake", "stb/get_profile", "itv/get_genres", "stb/handshake", "stb/get_profile", "itv/get_genres"),
            http.calls,
        )
        assertEquals("Bearer T3", http.headers.last()["Authorization"])
        assertTrue(http.headers.last()["Cookie"]!!.startsWith("mac=00%3A1A%3A79%3A5E%3AC4%3A27;"))

        refuseGenres = Int.MAX_VALUE
        http.calls.clear()
        // The existing session is reused, so get_genres goes first; one 401 triggers one renewal,
        // handshake 4 succeeds, and the second 401 gives AUTHORIZATION with no further retry.
        assertEquals(LiveError.AUTHORIZATION, failure { adapter.loadCategories(token) })
        assertEquals(listOf("itv/get_genres", "stb/handshake", "stb/get_profile", "itv/get_genres"), http.calls)

        refuseHandshakes = Int.MAX_VALUE
        http.calls.clear()
        // A new adapter handshakes first; two 500 answers give PROVIDER and the profile is never
        // requested.
        assertEquals(LiveError.PROVIDER, failure { portal(http).loadCategories(token) })
        assertEquals(listOf("stb/handshake", "stb/handshake"), http.calls)
    }

    @Test
    fun pagesThatRepeatOrOverflowTheirTotalAreRefused() {
        var pages = mapOf("0" to "[1,2]", "2" to "[3,4]")
        var total = 4
        // Guide history always returns events 7 and 8, each 600 seconds long, with total 4 and two
        // per page, so the page after the first repeats it.
        val http = Scripted { call, query ->
            when (call) {
                "stb/handshake" -> js("""{"token":"T"}""")
                "stb/get_profile" -> js("{}")
                "itv/get_genres" -> js("""[{"id":"1","title":"News"}]""")
                "epg/get_simple_data_table" -> js(
                    """{"total_items":4,"max_page_items":2,"data":[""" + listOf(7, 8).joinToString(",") {
                        """{"id":"$it","ch_id":"1","name":"A","start_timestamp":${1_700_000_000 + it * 600},"stop_timestamp":${1_700_000_600 + it * 600}}"""
                    } + "]}"
                )
                else -> {
                    // Channel pages are chosen by the p value sent; getValue throws if the adapter
                    // asks for a page the map lacks.
                    val ids = pages.getValue(query.getValue("p")).removeSurrounding("[", "]").split(',')
                    js("""{"total_items":$total,"max_page_items":2,"data":[${ids.joinToString(",") { """{"id":"$it","name":"C$it","cmd":"ffrt x"}""" }}]}""")
                }
            }
        }
        val adapter = portal(http)
        val category = adapter.loadCategories(token)[0]
        val progress = mutableListOf<Int>()
        assertEquals(listOf("1", "2", "3", "4"), adapter.loadChannels(category, token) { progress += it.size }.map { it.id })
        assertEquals(listOf(2, 4), progress)

        pages = mapOf("0" to "[1,2]", "2" to "[1,2]")
        // The second page repeats ids 1 and 2, which is refused rather than merged.
        assertEquals(LiveError.INVALID_RESPONSE, failure { adapter.loadChannels(category, token) })
        pages = mapOf("0" to "[1,2]", "2" to "[3,4]")
        total = 3
        // Four ids against a declared total of 3 overflow it and are refused the same way.
        assertEquals(LiveError.INVALID_RESPONSE, failure { adapter.loadChannels(category, token) })

        // History pages are held to the same rules: the same page twice is refused.
        val channel = LiveChannel("1", "C1", "1", command = "ffrt x")
        val first = adapter.loadEpgHistoryPage(channel, LocalDate.of(2023, 11, 14), EpgHistoryCursor(), token)
        assertEquals(listOf("7", "8") to false, first.events.map { it.eventId } to first.complete)
        assertEquals(
            LiveError.INVALID_RESPONSE,
            failure { adapter.loadEpgHistoryPage(channel, LocalDate.of(2023, 11, 14), first.cursor, token) },
        )
    }

    @Test
    fun unusableLinksAreRefused() {
        assertEquals("http://host/live/1.ts", StalkerLiveAdapter.playbackUri("ffmpeg http://host/live/1.ts"))
        // A missing command, a bare path, a file URL and a non-string value must each give
        // INVALID_RESPONSE; playbackUri accepts any type, so 7 compiles.
        for (cmd in listOf(null, "ffmpeg /media/1.mpg", "ffmpeg file:///etc/passwd", 7)) {
            try {
                StalkerLiveAdapter.playbackUri(cmd)
                // fail throws AssertionError, which the LiveFailure catch does not take, so an
                // accepted command ends the test.
                fail(cmd.toString())
            } catch (error: LiveFailure) {
                assertEquals(LiveError.INVALID_RESPONSE, error.reason)
            }
        }
    }
}
