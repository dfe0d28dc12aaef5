/*
 * Validates member API responses, rejecting any shape it was not built for. `envelope` runs first
 * on every HTTP response: it turns a non-200 status into an `ApiFailure` and returns the `data`
 * object of a successful envelope. That object is then passed to one decoder per endpoint
 * (`login`, `refresh`, `accesses`, `mediaConfig`, `logout`). Each decoder demands an exact key
 * set, checks every field's type, length, pattern and cross-field consistency, and builds domain
 * objects. Every decoder runs inside `guarded`, so any parsing or validation error reaches callers
 * only as `ApiFailure.invalidResponse()`.
 */
package biz.alvavan.universalplayer.api

import biz.alvavan.universalplayer.media.live.ProviderConfig
import biz.alvavan.universalplayer.media.live.StalkerConfig
import biz.alvavan.universalplayer.media.live.XtreamConfig
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Strict decoding for API envelopes and response objects. */
object MemberJson {
    /**
     * The UUID pattern accepts either letter case, while the token patterns accept only lowercase
     * hex.
     */
    private val uuid = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
    private val accessToken = Regex("ma1_[a-f0-9]{64}")
    private val refreshToken = Regex("mr1_[a-f0-9]{64}")
    /**
     * A MAC must be six uppercase hex pairs separated by colons; lowercase is rejected here.
     */
    private val mac = Regex("[0-9A-F]{2}(?::[0-9A-F]{2}){5}")

    fun isUuid(value: String): Boolean = uuid.matches(value)

    /** Unwraps `data` only when `success` is exactly true and neither `error` nor unknown fields leak through. */
    fun envelope(response: MemberHttpResponse, maxResponseBytes: Int = HttpsMemberTransport.MAX_RESPONSE_BYTES): JSONObject = guarded {
        // The caller-supplied limit must be between 1 byte and 12 MiB, which is checked before the
        // body is touched.
        check(maxResponseBytes in 1..12 * 1024 * 1024)
        if (response.statusCode != 200) {
            // On an error status, a message is extracted only if the body is a bounded object with
            // exactly `success: false` and `error`. Any deviation, including a non-string `error`,
            // yields a null message instead of a different failure.
            val message = runCatching {
                check(response.body.toByteArray(Charsets.UTF_8).size <= HttpsMemberTransport.MAX_RESPONSE_BYTES)
                val parser = JSONTokener(response.body)
                val value = parser.nextValue() as? JSONObject
                // `nextClean` returns the zero character at end of input, so this rejects trailing
                // content after the first JSON value.
                if (parser.nextClean() == '\u0000' && value != null &&
                    value.keys().asSequence().toSet() == setOf("success", "error") && value.opt("success") == false
                ) {
                    value.opt("error") as? String
                } else {
                    null
                }
            }.getOrNull()
            throw ApiFailure.http(response.statusCode, authCode = message)
        }
        // The size is measured in UTF-8 bytes, not characters, so multibyte text reaches the limit
        // sooner.
        check(response.body.toByteArray(Charsets.UTF_8).size <= maxResponseBytes)
        val parser = JSONTokener(response.body)
        val value = parser.nextValue() as? JSONObject ?: bad()
        check(parser.nextClean() == '\u0000')
        // An envelope carrying `error` or any extra key alongside `success` and `data` fails here,
        // and `success` must be the boolean true.
        value.keysExactly("success", "data")
        check(value.boolean("success"))
        value.obj("data")
    }

    fun login(data: JSONObject, installId: String, appPackage: String): MemberSession = guarded {
        data.keysExactly("grant", "member", "device", "session")
        val grant = data.obj("grant")
        grant.keysExactly(
            "session_id", "generation", "token_type", "access_token",
            "access_expires_at", "refresh_token", "refresh_expires_at",
        )
        // `session_id` is validated here and later must match `session.id`.
        val sessionId = grant.text("session_id").also { check(isUuid(it)) }
        val generation = grant.integer("generation").also { check(it >= 0) }
        check(grant.text("token_type") == "Bearer")
        val access = grant.text("access_token").also { check(accessToken.matches(it)) }
        val refresh = grant.text("refresh_token").also { check(refreshToken.matches(it)) }
        // The key must be present, by `keysExactly`, yet hold JSON null; any concrete refresh
        // expiry is rejected.
        check(grant.isNull("refresh_expires_at"))
        val accessExpiresAt = grant.timestamp("access_expires_at")
        val member = data.obj("member")
        member.keysExactly("login_id", "display_name", "preferred_lang")
        member.nullableText("login_id", 20)?.let { check(Regex("[A-Za-z0-9_-]{4,20}").matches(it)) }
        member.text("display_name", allowEmpty = true)
        check(member.text("preferred_lang") in setOf("fr", "en"))
        val device = data.obj("device")
        device.keysExactly("id", "install_id", "device_name", "app_package", "app_version", "selected_order_item_id", "created_at", "last_seen_at")
        val deviceId = device.text("id").also { check(isUuid(it)) }
        // The install id is compared case-insensitively, while the package must match exactly.
        check(device.text("install_id").equals(installId, ignoreCase = true))
        check(device.text("app_package") == appPackage)
        // These fields are decoded only to enforce their type and length limits; their values are
        // discarded.
        device.text("device_name", 190)
        device.text("app_version", 40)
        if (!device.isNull("selected_order_item_id")) check(device.integer("selected_order_item_id") > 0)
        device.timestamp("created_at")
        device.timestamp("last_seen_at")
        val session = data.obj("session")
        session.keysExactly("id", "created_at", "access_expires_at", "idle_expires_at", "absolute_expires_at")
        check(session.text("id") == sessionId)
        session.timestamp("created_at")
        // Both timestamps are compared as validated strings, so they must be textually identical,
        // not merely the same instant.
        check(session.timestamp("access_expires_at") == accessExpiresAt)
        // The idle and absolute expiries are optional, but when present they must be well-formed
        // timestamps.
        listOf("idle_expires_at", "absolute_expires_at").forEach { if (!session.isNull(it)) session.timestamp(it) }
        // The access expiry is converted to epoch milliseconds, for example a timestamp ten
        // seconds past the epoch gives 10000.
        MemberSession(access, refresh, sessionId, generation, Instant.parse(accessExpiresAt).toEpochMilli(), deviceId)
    }

    /**
     * A refresh reuses all of the login validation, then additionally requires a rotated token and
     * a generation above zero.
     */
    fun refresh(data: JSONObject, installId: String, appPackage: String, previousToken: String): MemberSession = guarded {
        val session = login(data, installId, appPackage)
        check(session.generation > 0 && session.refreshToken != previousToken)
        session
    }

    fun accesses(data: JSONObject, token: String): List<MemberAccess> = guarded {
        data.keysExactly("status", "accesses")
        check(data.text("status") == "ok")
        val array = data.get("accesses") as? JSONArray ?: bad()
        // At most 5 000 entries are accepted.
        check(array.length() <= 5_000)
        val ids = HashSet<Long>()
        array.objects().map { item ->
            item.keysExactly(
                "access_id", "service_key", "service_name", "service_public_name",
                "expires_at", "availability", "mac", "portal_present", "connection_type",
            )
            // `ids.add` returns false for a repeated id, so a duplicate `access_id` rejects the
            // whole list.
            val id = item.integer("access_id").also { check(it > 0 && ids.add(it)) }
            val macValue = item.nullableText("mac", 17)?.also { check(mac.matches(it)) }
            // The bearer token and this entry's MAC, when present, are the secrets that the
            // entry's labels must not reveal.
            val secrets = listOfNotNull(token, macValue)
            val serviceKey = item.text("service_key", 1_024).safeLabel(secrets)
            val serviceName = item.text("service_name", 1_024).safeLabel(secrets)
            val publicName = item.nullableText("service_public_name", 1_024)?.safeLabel(secrets)
            val expiry = item.text("expires_at", 10).also {
                check(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(it))
                // Parsing after the regex rejects well-shaped but impossible dates, such as month
                // 13.
                LocalDate.parse(it)
            }
            // Only entries marked `available` are accepted, so any other value fails the whole
            // response.
            val availability = item.text("availability").also { check(it == "available") }
            val connectionType = item.nullableText("connection_type", 10)?.also {
                check(it in setOf("portal", "xtream", "m3u", "custom"))
            }
            MemberAccess(
                accessId = id,
                serviceKey = serviceKey,
                serviceName = serviceName,
                servicePublicName = publicName,
                expiresAt = expiry,
                availability = availability,
                portalPresent = item.boolean("portal_present"),
                connectionType = connectionType,
            )
        }
    }

    fun mediaConfig(data: JSONObject, accessId: Long, token: String): MediaConfigSummary = guarded {
        data.keysExactly("access_id", "service_key", "protocol", "media_available", "capabilities", "stalker", "xtream")
        // The echoed `access_id` must equal the id the caller asked for.
        check(data.integer("access_id") == accessId)
        val serviceKey = data.text("service_key", 100).also { check(Regex("[a-zA-Z0-9][a-zA-Z0-9_-]{0,99}").matches(it)) }
        val protocol = when (data.text("protocol")) {
            "stalker" -> MediaProtocol.STALKER
            "xtream" -> MediaProtocol.XTREAM
            else -> bad()
        }
        val available = data.boolean("media_available")
        val capabilitiesObject = data.obj("capabilities")
        capabilitiesObject.keysExactly("live", "epg", "movies", "series", "catchup")
        val capabilities = Capabilities(
            capabilitiesObject.boolean("live"), capabilitiesObject.boolean("epg"),
            capabilitiesObject.boolean("movies"), capabilitiesObject.boolean("series"),
            capabilitiesObject.boolean("catchup"),
        )
        // `media_available` must agree with `capabilities.anyEnabled()`. When unavailable, both
        // provider objects must be null.
        check(available == capabilities.anyEnabled())
        // Every credential decoded below is appended here, so the final `serviceKey` check covers
        // all of them.
        val secrets = mutableListOf(token)
        var stalker: StalkerSummary? = null
        var xtream: XtreamSummary? = null
        var config: ProviderConfig? = null
        if (!available) {
            check(data.isNull("stalker") && data.isNull("xtream"))
        } else when (protocol) {
            MediaProtocol.STALKER -> {
                check(data.isNull("xtream"))
                val stalkerObject = data.obj("stalker")
                stalkerObject.keysExactly("portal_url", "mac", "device_id_1", "device_id_2")
                // Stalker portals may use plain http, while Xtream requires https. Only the
                // validity of the host is used here.
                val portal = stalkerObject.text("portal_url", 2_048).also { validatedHost(it, httpsOnly = false) }
                val macValue = stalkerObject.text("mac", 17).also { check(mac.matches(it)) }
                val deviceId1 = stalkerObject.nullableText("device_id_1", 4_096)
                val deviceId2 = stalkerObject.nullableText("device_id_2", 4_096)
                secrets += listOfNotNull(portal, macValue, deviceId1, deviceId2)
                // The last two flags record only whether each optional device id was supplied.
                stalker = StalkerSummary(true, true, deviceId1 != null, deviceId2 != null)
                config = StalkerConfig(portal, macValue, deviceId1, deviceId2)
            }
            MediaProtocol.XTREAM -> {
                check(data.isNull("stalker"))
                val xtreamObject = data.obj("xtream")
                xtreamObject.keysExactly("base_url", "username", "password")
                val baseUrl = xtreamObject.text("base_url", 2_048)
                val host = validatedHost(baseUrl, httpsOnly = true)
                val username = xtreamObject.text("username", 4_096)
                val password = xtreamObject.text("password", 4_096)
                secrets += listOf(baseUrl, username, password)
                // The host label must not contain any credential, including the token or the full
                // base URL.
                xtream = XtreamSummary(host.safeLabel(secrets), true, true)
                config = XtreamConfig(baseUrl, username, password)
            }
        }
        // `serviceKey` is checked last, against the token plus every provider secret gathered
        // above.
        MediaConfigSummary(accessId, serviceKey.safeLabel(secrets), protocol, available, capabilities, stalker, xtream, config)
    }

    /**
     * The session id must be a UUID, and must equal `expectedSessionId` when one is given.
     */
    fun logout(data: JSONObject, expectedSessionId: String? = null) = guarded<Unit> {
        data.keysExactly("logged_out", "session_id")
        val sessionId = data.text("session_id")
        check(data.boolean("logged_out") && isUuid(sessionId))
        expectedSessionId?.let { check(sessionId == it) }
    }

    private fun String.safeLabel(secrets: List<String>): String {
        // Empty secrets are skipped because every string contains the empty string. Each secret is
        // matched raw, form-encoded, and with `+` as `%20`, ignoring case. For example, a secret
        // of `a b` also rejects labels containing `a+b` or `a%20b`.
        secrets.filter { it.isNotEmpty() }.forEach { secret ->
            val encoded = URLEncoder.encode(secret, "UTF-8")
            check(
                sequenceOf(secret, encoded, encoded.replace("+", "%20")).none { leaked ->
                    contains(leaked, ignoreCase = true)
                },
            )
        }
        // Token-shaped or MAC-shaped substrings are rejected regardless of whether they appear in
        // `secrets`.
        check(!Regex("(?:ma1_|mr1_)[a-f0-9]{64}", RegexOption.IGNORE_CASE).containsMatchIn(this))
        check(!Regex("[0-9a-f]{2}(?::[0-9a-f]{2}){5}", RegexOption.IGNORE_CASE).containsMatchIn(this))
        return this
    }

    private fun validatedHost(value: String, httpsOnly: Boolean): String {
        val uri = URI(value)
        check(uri.scheme in if (httpsOnly) setOf("https") else setOf("http", "https"))
        // Credentials, query strings and fragments are not allowed in the URL.
        check(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        // A port of -1 means none was written; an explicit port must be between 1 and 65535.
        check(uri.port == -1 || (uri.port in 1..65_535))
        // The host is null when the URI has no server-based authority, and that case is rejected.
        return uri.host?.lowercase()?.takeIf { it.isNotBlank() } ?: bad()
    }

    private fun JSONObject.keysExactly(vararg names: String) {
        // Missing keys and extra keys both fail, because the sets must be equal.
        check(keys().asSequence().toSet() == names.toSet())
    }
    private fun JSONObject.obj(key: String): JSONObject = get(key) as? JSONObject ?: bad()
    /**
     * The limit counts UTF-8 bytes, so `é` uses 2 of the default 4 096. Empty strings are refused
     * unless `allowEmpty` is set.
     */
    private fun JSONObject.text(key: String, maxBytes: Int = 4_096, allowEmpty: Boolean = false): String =
        (get(key) as? String ?: bad()).also {
            check((allowEmpty || it.isNotEmpty()) && it.toByteArray(Charsets.UTF_8).size <= maxBytes)
            // Control characters below space and DEL are rejected anywhere in the text.
            check(it.none { character -> character < ' ' || character == '\u007f' })
        }

    /**
     * `isNull` is true for a missing key or JSON null, so absent keys still need `keysExactly` to
     * be caught.
     */
    private fun JSONObject.nullableText(key: String, maxBytes: Int): String? = if (isNull(key)) null else text(key, maxBytes)
    private fun JSONObject.boolean(key: String): Boolean = get(key) as? Boolean ?: bad()
    /**
     * Only integral JSON numbers decoded as Int or Long pass; decimals and numeric strings fail.
     */
    private fun JSONObject.integer(key: String): Long = when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> bad()
    }

    private fun JSONObject.timestamp(key: String): String = text(key, 30).also {
        // Only second precision with a literal `Z` is accepted. Fractions and offsets are
        // rejected, and `Instant.parse` then refuses impossible values.
        check(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z").matches(it))
        Instant.parse(it)
    }

    /**
     * Every element must be an object, so a single scalar or null fails the whole array.
     */
    private fun JSONArray.objects() = (0 until length()).map { get(it) as? JSONObject ?: bad() }
    /**
     * Inside this object, `check` resolves to this member instead of the standard library
     * function, so failures raise `ApiFailure` rather than `IllegalStateException`.
     */
    private fun check(value: Boolean) { if (!value) bad() }
    private fun bad(): Nothing = throw ApiFailure.invalidResponse()
    /**
     * An `ApiFailure` keeps its own details. Any other exception, such as JSON, URI or date
     * parsing errors, becomes a generic invalid-response failure.
     */
    private inline fun <T> guarded(block: () -> T): T = try { block() } catch (failure: ApiFailure) {
        throw failure
    } catch (_: Exception) { throw ApiFailure.invalidResponse() }
}
