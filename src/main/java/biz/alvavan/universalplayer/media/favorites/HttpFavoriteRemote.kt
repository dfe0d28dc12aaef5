/*
 * Lists and updates favorite items through a member HTTPS API, running every request inside a
 * player-state grant obtained from the session controller. list and set build a route and an
 * optional JSON body, then both go through call. call sends the request with the grant's access
 * token, unwraps the response envelope and hands the data to a strict decoder. Any failure is
 * rethrown as a FavoriteRemoteFailure carrying a diagnostic, and decode errors first become
 * invalid-response failures. The base URL is checked once at construction and shared by all calls.
 */
package biz.alvavan.universalplayer.media.favorites

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.HttpsMemberTransport
import biz.alvavan.universalplayer.api.MemberJson
import biz.alvavan.universalplayer.api.MemberRequest
import biz.alvavan.universalplayer.api.MemberTransport
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal class HttpFavoriteRemote(
    private val session: SessionController,
    private val principal: String,
    baseUrl: String = "https://members.example/cartadmin",
    private val transport: MemberTransport = HttpsMemberTransport()
) : FavoriteRemote {
    private val base: String

    init {
        val trimmed = baseUrl.trimEnd('/')
        val uri = URI(trimmed)
        // Construction fails unless the URL is https with a host and has no user info, query or
        // fragment.
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        base = trimmed
    }

    override fun list(scope: FavoriteScope, kind: FavoriteKind, cursor: String?): FavoritePage {
        val query = buildString {
            append("state-favorites.php?access_id=").append(scope.accessId)
            append("&kind=").append(kind.wire)
            // The cursor is form-encoded so an opaque token containing & or = cannot split the
            // query. A null cursor requests the first page.
            if (cursor != null) append("&cursor=").append(URLEncoder.encode(cursor, "UTF-8"))
        }
        return call(scope, kind, FavoriteEndpoint.LIST, query, "GET", null) { decodePage(it, kind) }
    }

    override fun set(scope: FavoriteScope, operation: FavoriteOperation): FavoriteAck {
        val item = operation.item
        val body = JSONObject()
            .put("access_id", scope.accessId.toString())
            .put("item_type", item.kind.wire)
            .put("content_id", item.contentId)
            .put("provider_type", item.providerType)
            .put("namespace", operation.namespace)
            .put("favorite", operation.desired.toString())
            .put("base_revision", operation.baseRevision)
            .put("operation_id", operation.id)
        // Empty titles and category ids are left out of the body rather than sent as empty
        // strings.
        if (item.title.isNotEmpty()) body.put("title", item.title)
        if (item.categoryId.isNotEmpty()) body.put("category_id", item.categoryId)
        return call(scope, item.kind, FavoriteEndpoint.SET, "state-favorite-set.php", "POST", body) { decodeAck(it, item) }
    }

    private fun <T> call(
        scope: FavoriteScope,
        kind: FavoriteKind,
        endpoint: FavoriteEndpoint,
        route: String,
        method: String,
        input: JSONObject?,
        decode: (JSONObject) -> T
    ): T {
        // Diagnostic of the last attempt and the exception that attempt raised, tracked across session retries.
        var diagnostic: FavoriteDiagnostic? = null
        var failure: Exception? = null
        try {
            return session.playerStateRequest(principal, scope.accessId) { grant ->
                diagnostic = null
                // The session may run this block more than once, so both values are reset to
                // describe only the latest attempt.
                failure = null
                try {
                    val response = transport.execute(MemberRequest(
                        URL("$base/member/api/v1/$route"),
                        method,
                        input?.toString()?.toByteArray(Charsets.UTF_8),
                        grant.accessToken
                    ))
                    // The diagnostic is recorded before the envelope is checked, so an envelope
                    // rejection still reports the response's status.
                    diagnostic = FavoriteDiagnostic.response(endpoint, kind, response)
                    val data = MemberJson.envelope(response)
                    // Once the envelope is accepted, any further failure is a payload schema problem.
                    diagnostic = diagnostic!!.copy(errorKind = FavoriteErrorKind.PAYLOAD_SCHEMA)
                    decode(data)
                } catch (e: Exception) {
                    // The attempt's own exception is kept so the outer handler can tell it apart
                    // from one raised by the session around it.
                    failure = e
                    throw e
                }
            }
        } catch (e: Exception) {
            val current = diagnostic
            // Example: an attempt gets a 401 and the envelope throws, so failure is that
            // exception. If the session then throws a different exception while refreshing, the
            // 401 diagnostic is reported as REFRESH_FAILED. A cancellation is always reported
            // without response details.
            val reported = when {
                e is SessionOperationCancelled -> FavoriteDiagnostic.withoutResponse(endpoint, kind, e)
                // A 401 followed by a failure outside the request itself means the session refresh failed.
                current?.httpStatus == 401 && e !== failure -> current.copy(errorKind = FavoriteErrorKind.REFRESH_FAILED)
                else -> current ?: FavoriteDiagnostic.withoutResponse(endpoint, kind, e)
            }
            throw FavoriteRemoteFailure(reported)
        }
    }

    companion object {
        /**
         * Pages are rejected if the namespace is empty or contains "://", or if there are more
         * than 200 items. Every row must also have the requested kind. A null next_cursor marks
         * the last page; otherwise the cursor must be non-empty.
         */
        internal fun decodePage(data: JSONObject, kind: FavoriteKind): FavoritePage = guarded {
            val namespace = data.text("namespace", 512)
            require(namespace.isNotEmpty() && "://" !in namespace)
            val revision = data.revision()
            val array = data.getJSONArray("items")
            require(array.length() <= 200)
            val items = (0 until array.length()).map { row(array.getJSONObject(it)).also { r -> require(r.item.kind == kind) } }
            val cursor = if (data.isNull("next_cursor")) null else data.text("next_cursor", 4096).also { require(it.isNotEmpty()) }
            FavoritePage(namespace, revision, items, cursor)
        }

        /**
         * The returned row must have the requested item's key and repeat the top-level revision
         * and favorite flag. A response that is both applied and in conflict is rejected.
         */
        internal fun decodeAck(data: JSONObject, expected: FavoriteItem): FavoriteAck = guarded {
            val row = row(data.getJSONObject("item"))
            require(row.item.key == expected.key)
            require(row.revision == data.revision() && row.favorite == data.boolValue("favorite"))
            val applied = data.boolValue("applied")
            val conflict = data.boolValue("conflict")
            require(!(applied && conflict))
            FavoriteAck(applied, conflict, row)
        }

        private fun row(value: JSONObject): FavoriteRow = FavoriteRow(
            FavoriteItem(
                kind = FavoriteKind.entries.single { it.wire == value.text("item_type", 16) },
                contentId = value.text("content_id", 191),
                providerType = value.text("provider_type", 16),
                title = value.text("title", 256),
                categoryId = value.text("category_id", 191)
            ),
            value.boolValue("favorite"),
            value.revision()
        )

        /**
         * Accepts decimal strings without leading zeros, up to 20 digits: "0" and "42" pass, while
         * "007" and "" fail.
         */
        private fun JSONObject.revision(): String = text("revision", 20).also { require(Regex("0|[1-9][0-9]{0,19}").matches(it)) }
        /**
         * The value must be a JSON string, not a number or null, within the length limit and free
         * of control characters below space and of DEL.
         */
        private fun JSONObject.text(name: String, max: Int): String = (get(name) as? String ?: throw IllegalArgumentException())
            .also { require(it.length <= max && it.all { c -> c >= ' ' && c != '\u007F' }) }
        private fun JSONObject.boolValue(name: String): Boolean = get(name) as? Boolean ?: throw IllegalArgumentException()
        /**
         * Inside call this exception is caught again and reported with the PAYLOAD_SCHEMA
         * diagnostic set after the envelope was accepted.
         */
        private inline fun <T> guarded(block: () -> T): T = try { block() } catch (_: Exception) { throw ApiFailure.invalidResponse() }
    }
}
