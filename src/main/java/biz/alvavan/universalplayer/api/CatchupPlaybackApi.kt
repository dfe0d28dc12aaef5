/*
 * Resolves a replay or start-over programme into a playback source. The request is checked
 * locally, then posted as JSON to catchup-resolve.php. The reply must carry exactly the expected
 * fields, echo the requested mode and programme bounds, and expire within one day. The playback
 * URL is then checked by CatchupProviderUri against the duration, the offset and the member host.
 * Every failure leaves as an ApiFailure.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.media.live.CatchupPlaybackRequest
import biz.alvavan.universalplayer.media.live.PlaybackContext
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.TvPlaybackMode
import java.net.URI
import java.net.URL
import java.time.Clock
import org.json.JSONObject

class CatchupPlaybackApi(
    baseUrl: String,
    private val transport: MemberTransport = HttpsMemberTransport(16_384),
    private val clock: Clock = Clock.systemUTC()
) {
    // Seule une base HTTPS avec hôte, sans identifiants, requête ni fragment est acceptée.
    private val base = baseUrl.trimEnd('/').also { candidate ->
        val uri = URI(candidate)
        require(
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null &&
                uri.port in -1..65535 && uri.port != 0 &&
                Regex("(?:/[A-Za-z0-9_-]+)*/?").matches(uri.rawPath ?: "")
        )
    }
    /**
     * Host of the checked base, passed to the playback URL check.
     */
    private val memberHost = URI(base).host

    fun resolve(session: MemberSession, request: CatchupPlaybackRequest): PlaybackSource {
        // The channel id must be 1 to 19 digits with no leading zero, and the programme at most
        // 43,200 seconds (12 hours) long. LIVE is refused because only replay modes are resolved
        // here.
        if (request.accessId <= 0L ||
            !Regex("[1-9][0-9]{0,18}").matches(request.channelId) ||
            request.programStartEpoch <= 0L ||
            request.programEndEpoch <= request.programStartEpoch ||
            request.programEndEpoch - request.programStartEpoch > 43_200L ||
            request.mode == TvPlaybackMode.LIVE
        ) throw ApiFailure.invalidInput()
        // Any mode other than LIVE and START_OVER, ARCHIVE included, is sent as replay.
        val publicMode = if (request.mode == TvPlaybackMode.START_OVER) "start_over" else "replay"
        // Numeric values are sent as JSON strings.
        val payload = JSONObject()
            .put("access_id", request.accessId.toString()).put("public_stream_id", request.channelId)
            .put("program_start_epoch", request.programStartEpoch.toString())
            .put("program_end_epoch", request.programEndEpoch.toString()).put("mode", publicMode)
        return try {
            val root = MemberJson.envelope(
                transport.execute(MemberRequest(URL("$base/member/api/v1/catchup-resolve.php"),
                    "POST", payload.toString().toByteArray(Charsets.UTF_8), session.accessToken)),
                16_384
            )
            val fields = setOf("playback_url", "mode", "program_start_epoch", "program_end_epoch",
                "playback_end_epoch", "duration_seconds", "initial_offset_seconds", "expires_at")
            val numeric = listOf("program_start_epoch", "program_end_epoch", "playback_end_epoch",
                "duration_seconds", "initial_offset_seconds", "expires_at")
            // The key set must match exactly, so any extra or missing field rejects the reply.
            // Numbers must be JSON integers, not doubles or strings.
            if (root.keys().asSequence().toSet() != fields || root.opt("playback_url") !is String ||
                root.opt("mode") !is String || numeric.any {
                    root.opt(it) !is Int && root.opt(it) !is Long
                }) throw ApiFailure.invalidResponse()
            val startEpoch = root.getLong("program_start_epoch")
            val endEpoch = root.getLong("program_end_epoch")
            val playbackEndEpoch = root.getLong("playback_end_epoch")
            val durationSeconds = root.getLong("duration_seconds")
            val offsetSeconds = root.getLong("initial_offset_seconds")
            val expiresAt = root.getLong("expires_at")
            // Example: with start 1000 and end 4600, the duration must equal playback end minus
            // 1000 and the offset must be 1000 % 60 = 40. ARCHIVE also requires playback to run to
            // 4600.
            if (root.getString("mode") != publicMode || startEpoch != request.programStartEpoch ||
                endEpoch != request.programEndEpoch ||
                playbackEndEpoch <= startEpoch || playbackEndEpoch > endEpoch ||
                durationSeconds != playbackEndEpoch - startEpoch ||
                offsetSeconds != startEpoch % 60L || expiresAt <= clock.instant().epochSecond ||
                expiresAt > clock.instant().epochSecond + 24L * 60L * 60L ||
                request.mode == TvPlaybackMode.ARCHIVE && playbackEndEpoch != endEpoch
            ) throw ApiFailure.invalidResponse()
            val playbackUrl = root.getString("playback_url")
            CatchupProviderUri.validate(playbackUrl, durationSeconds, offsetSeconds, memberHost)
            // The context records the Xtream protocol, the channel id, the requested mode and the
            // checked offset.
            PlaybackSource(
                playbackUrl,
                PlaybackContext(MediaProtocol.XTREAM, request.channelId, false, 0L, request.mode, offsetSeconds)
            )
        } catch (failure: ApiFailure) {
            throw failure
        } catch (_: Exception) {
            throw ApiFailure.invalidResponse()
        }
    }
}
