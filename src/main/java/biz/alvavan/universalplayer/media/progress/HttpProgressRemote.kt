/*
 * Maps progress reads, playback starts, progress writes and the continue-watching list onto member
 * API routes, sending JSON bodies and turning responses into typed snapshots and acks. Every
 * request goes through call, which asks the session for a player-state grant for the principal and
 * access id, then sends the request with that grant's access token under base. The companion
 * decoders check responses field by field. guarded turns any decoding failure into
 * ApiFailure.invalidResponse and lets an ApiFailure pass through unchanged.
 */
package biz.alvavan.universalplayer.media.progress

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.HttpsMemberTransport
import biz.alvavan.universalplayer.api.MemberJson
import biz.alvavan.universalplayer.api.MemberRequest
import biz.alvavan.universalplayer.api.MemberTransport
import biz.alvavan.universalplayer.session.SessionController
import java.net.URI
import java.net.URL
import org.json.JSONObject

/** Typed adapter over the player-progress routes of the member API. */
internal class HttpProgressRemote(
    private val session: SessionController,
    private val principal: String,
    baseUrl: String = "https://members.example/cartadmin",
    private val transport: MemberTransport = HttpsMemberTransport(),
) : ProgressRemote {
    /**
     * Trailing slashes are dropped so that route URLs get a single separator. Construction fails
     * unless the URL is https with a host and has no user info, query or fragment.
     */
    private val base = baseUrl.trimEnd('/').also {
        val uri = URI(it)
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
    }

    override fun read(scope: ProgressScope, item: ProgressItem): ProgressRead {
        // The request runs outside guarded, so its failures reach the caller as thrown, and only
        // decoding is guarded. The namespace must be non-blank, at most 191 characters long and
        // free of "://".
        val data = call(scope, "state-progress.php?access_id=${scope.accessId}&item_type=${item.type}&content_id=${item.id}", "GET", null)
        return guarded {
            ProgressRead(
                text(data, "namespace", 191).also { require(it.isNotBlank() && !it.contains("://")) },
                decode(data.getJSONObject("progress"), item),
            )
        }
    }

    override fun start(scope: ProgressScope, item: ProgressItem, namespace: String, start: ProgressStart): ProgressAck {
        // Numeric and boolean values other than base_revision and operation_id are sent as
        // strings, as replay is here.
        val body = input(scope, item, namespace)
            .put("base_revision", start.baseRevision)
            .put("operation_id", start.operationId)
            .put("replay", start.replay.toString())
        return ack(call(scope, "state-playback-start.php", "POST", body), item)
    }

    override fun write(scope: ProgressScope, item: ProgressItem, namespace: String, mutation: ProgressMutation): ProgressAck {
        // A null duration is sent as "0", and sequence, position and ended go as strings.
        val body = input(scope, item, namespace)
            .put("base_revision", mutation.baseRevision)
            .put("epoch", mutation.epoch)
            .put("sequence", mutation.sequence.toString())
            .put("operation_id", mutation.operationId)
            .put("position_seconds", mutation.sample.positionSeconds.toString())
            .put("duration_seconds", (mutation.sample.durationSeconds ?: 0L).toString())
            .put("ended", mutation.sample.ended.toString())
        return ack(call(scope, "state-progress-set.php", "POST", body), item)
    }

    override fun continuing(scope: ProgressScope): List<ProgressSnapshot> {
        return guarded {
            // A list of more than 20 items fails the response. With no fallback item, a missing
            // title or category decodes as an empty string.
            val array = call(scope, "state-progress.php?access_id=${scope.accessId}&mode=continue", "GET", null).getJSONArray("items")
            require(array.length() <= 20)
            List(array.length()) { decode(array.getJSONObject(it), null) }
        }
    }

    private fun input(scope: ProgressScope, item: ProgressItem, namespace: String) = JSONObject()
        .put("access_id", scope.accessId.toString())
        .put("item_type", item.type)
        .put("content_id", item.id)
        .put("namespace", namespace)

    /**
     * GET calls pass a null body. POST bodies are sent as UTF-8 bytes, and the transport response
     * is passed through MemberJson.envelope.
     */
    private fun call(scope: ProgressScope, route: String, method: String, body: JSONObject?): JSONObject =
        session.playerStateRequest(principal, scope.accessId) { grant ->
            MemberJson.envelope(transport.execute(MemberRequest(URL("$base/member/api/v1/$route"), method, body?.toString()?.toByteArray(Charsets.UTF_8), grant.accessToken)))
        }

    companion object {
        internal fun ack(data: JSONObject, item: ProgressItem): ProgressAck = guarded {
            // Both flags must be JSON booleans, not strings or numbers.
            val applied = data.get("applied") as? Boolean ?: error("Invalid progress"); val conflict = data.get("conflict") as? Boolean ?: error("Invalid progress")
            // Exactly one of applied and conflict must be true. If both are true or both are
            // false, the response is rejected.
            require(applied != conflict)
            ProgressAck(applied, conflict, decode(data.getJSONObject("progress"), item))
        }

        internal fun decode(value: JSONObject, fallback: ProgressItem?): ProgressSnapshot = guarded {
            val type = text(value, "item_type", 16); val id = text(value, "content_id", 20)
            // A given fallback must match the response's type and id. Its title, category, series,
            // season and episode fill any field the server omits or sends as null.
            require(fallback == null || fallback.type == type && fallback.id == id)
            ProgressSnapshot(
                ProgressItem(type, id, optionalText(value, "title", 512) ?: fallback?.title.orEmpty(), optionalText(value, "category_id", 191) ?: fallback?.categoryId.orEmpty(), optionalText(value, "series_id", 20) ?: fallback?.seriesId, optionalNumber(value, "season_number") ?: fallback?.seasonNumber, optionalNumber(value, "episode_num") ?: fallback?.episodeNumber),
                text(value, "revision", 20).also { require(Regex("0|[1-9][0-9]{0,19}").matches(it)) },
                text(value, "epoch", 36).also { require(it.isEmpty() || MemberJson.isUuid(it)) },
                text(value, "sequence", 19).toLong().also { require(it >= 0) },
                integer(value, "position_seconds").also { require(it in 0..604800) },
                when { value.isNull("duration_seconds") -> null; else -> integer(value, "duration_seconds").also { require(it in 1..604800) } },
                value.get("completed") as? Boolean ?: error("Invalid progress"),
                optionalText(value, "last_watched_at", 40),
            )
        }

        private fun optionalText(value: JSONObject, key: String, max: Int): String? = if (!value.has(key) || value.isNull(key)) null else text(value, key, max)
        private fun optionalNumber(value: JSONObject, key: String): Int? = if (!value.has(key) || value.isNull(key)) null else integer(value, key).toInt().also { require(it in 0..100000) }
        private fun text(value: JSONObject, key: String, max: Int): String = (value.get(key) as? String ?: error("Invalid progress")).also { require(it.length <= max && it.none(Char::isISOControl)) }
        /**
         * Only whole JSON numbers held as Int or Long pass. A fractional or quoted number is
         * rejected.
         */
        private fun integer(value: JSONObject, key: String): Long = when (val item = value.get(key)) { is Int -> item.toLong(); is Long -> item; else -> error("Invalid progress") }
        /**
         * Any other exception, including a failed require, an error call or a missing JSON key,
         * becomes ApiFailure.invalidResponse.
         */
        private inline fun <T> guarded(block: () -> T): T = try { block() } catch (error: ApiFailure) { throw error } catch (e: Exception) { throw ApiFailure.invalidResponse() }
    }
}
