/*
 * Stand-in (host side) for the member backend, `https://backend.example/cartadmin/member/api/v1/…`
 * (also answering as members.example): members and passwords (registration adds one), devices,
 * sessions with access/refresh token rotation, resend detection and revocation, the member's
 * accesses (one Xtream, one Stalker) with media configurations pointing at the stand-in providers,
 * account state, support conversations, the adult channel lists and catch-up resolution. Favorites
 * and progress are in PlayerState. All state is in memory; answers are computed from it.
 */
package standin

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class MemberBackend(private val catalogue: Catalogue) {
    class Member(val id: Long, val loginId: String?, val email: String, val password: String, val displayName: String,
                 val language: String, val emailVerified: Boolean) {
        var lastResend: Instant? = null
        var conversation: Long? = null
        val messages = mutableListOf<Message>()
    }
    class Message(val id: Long, val fromSupport: Boolean, val text: String, val createdAt: Instant, val autoReply: Boolean, var read: Boolean)
    class Access(val id: Long, val memberId: Long, val serviceKey: String, val serviceName: String, val publicName: String?,
                 val expires: LocalDate, val protocol: String, val mac: String?, val username: String?, val password: String?)
    class Device(val id: String, val installId: String, val created: Instant) {
        var name = ""; var appPackage = ""; var appVersion = ""; var lastSeen: Instant = created
    }
    class Session(val id: String, val member: Member, val device: Device, val created: Instant) {
        var generation = 0L
        var accessToken = ""
        var accessExpires: Instant = created
        var refreshToken = ""
        var idleExpires: Instant = created
        var revoked = false
        /** The last rotation, answered again when the same old token and recovery key come back. */
        var rotatedFrom: Pair<String, String>? = null
        var rotationReply: Any? = null
    }

    private val members = mutableListOf<Member>()
    private val accesses = mutableListOf<Access>()
    private val devices = mutableMapOf<Pair<Long, String>, Device>()
    /** Every token ever issued, so that a rotated-out one is told apart from an unknown one. */
    private val refreshTokens = mutableMapOf<String, Session>()
    private val accessTokens = mutableMapOf<String, Session>()
    private var nextId = 1000L
    val playerState = PlayerState(this, catalogue)
    private val accessSeconds = System.getProperty("standin.accessTokenSeconds", "3600").toLong()

    init {
        val member = Member(1, StandIns.MEMBER_LOGIN, StandIns.MEMBER_EMAIL, StandIns.MEMBER_PASSWORD, "Stand-in Viewer", "en", true)
        members += member
        val expires = LocalDate.now(ZoneOffset.UTC).plusYears(1)
        accesses += Access(StandIns.XTREAM_ACCESS_ID, member.id, "mtb_ultimate", "MTB Ultimate", "Harbour TV (Xtream)", expires,
            "xtream", null, StandIns.XTREAM_USERNAME, StandIns.XTREAM_PASSWORD)
        accesses += Access(StandIns.STALKER_ACCESS_ID, member.id, "diablo", "Diablo", "Harbour TV (portal)", expires,
            "stalker", StandIns.STALKER_MAC, null, null)
    }

    @Synchronized
    fun handle(call: Call) {
        val route = call.path.removePrefix("/cartadmin/member/api/v1/").takeIf { it != call.path }
            ?: return call.fail(404, "not_found")
        fun method(expected: String) { if (call.method != expected) throw Refused(405, "method_not_allowed") }
        when (route) {
            "login.php" -> { method("POST"); call.ok(login(body(call))) }
            "refresh.php" -> { method("POST"); call.ok(refresh(body(call))) }
            "logout.php" -> { method("POST"); call.ok(logout(call)) }
            "accesses.php" -> { method("GET"); call.ok(accesses(authenticate(call))) }
            "media-config.php" -> { method("GET"); call.ok(mediaConfig(access(authenticate(call), call.query["access_id"]))) }
            "auth-next-step.php" -> { method("POST"); call.ok(nextStep(body(call))) }
            "register.php" -> { method("POST"); call.json(201, linkedMapOf("success" to true, "data" to register(body(call)))) }
            "account-state.php" -> { method("GET"); authenticate(call).member.let {
                call.ok(linkedMapOf("email_verified" to it.emailVerified, "email_verification_required" to !it.emailVerified)) } }
            "resend-verification.php" -> { method("POST"); call.ok(resend(authenticate(call).member)) }
            "support-conversation.php" -> { method("GET"); call.ok(summary(authenticate(call).member) + ("support_name" to "Stand-in Support")) }
            "support-messages.php" -> { method("GET"); call.ok(messages(authenticate(call).member, call.query)) }
            "support-message.php" -> { method("POST"); call.ok(send(authenticate(call).member, body(call))) }
            "support-read.php" -> { method("POST"); call.ok(read(authenticate(call).member, body(call))) }
            "parental-live-v2.php" -> { method("GET"); call.ok(parental(access(authenticate(call), call.query["access_id"]))) }
            "catchup-resolve.php" -> { method("POST"); val session = authenticate(call)
                call.ok(catchup(session, body(call))) }
            else -> playerState.handle(route, call)
        }
    }

    fun body(call: Call): Map<String, Any?> = call.json ?: throw Refused(400, "invalid_json")

    /** The session whose current, unexpired access token the request carries. */
    fun authenticate(call: Call): Session {
        val token = call.bearer ?: throw Refused(401, "invalid_access")
        val session = accessTokens[token] ?: throw Refused(401, "invalid_access")
        if (session.revoked) throw Refused(401, "session_revoked")
        if (token != session.accessToken || !Times.now().isBefore(session.accessExpires)) throw Refused(401, "access_expired")
        session.device.lastSeen = Times.now()
        return session
    }

    fun access(session: Session, raw: Any?): Access {
        val id = raw?.toString()?.toLongOrNull() ?: throw Refused(400, "invalid_input")
        return accesses.firstOrNull { it.id == id && it.memberId == session.member.id } ?: throw Refused(404, "access_not_found")
    }

    @Synchronized fun xtreamAccess(username: String?, password: String?): Access? =
        accesses.firstOrNull { it.protocol == "xtream" && it.username == username && it.password == password && current(it) }

    @Synchronized fun stalkerAccess(mac: String?): Access? =
        accesses.firstOrNull { it.protocol == "stalker" && it.mac.equals(mac, ignoreCase = true) && current(it) }

    private fun current(access: Access) = !access.expires.isBefore(LocalDate.now(ZoneOffset.UTC))

    private fun login(body: Map<String, Any?>): Any {
        val identifier = text(body, "identifier", 190).trim()
        val password = body["password"] as? String ?: throw Refused(400, "invalid_input")
        val installId = uuid(body, "install_id")
        val member = members.firstOrNull {
            it.loginId.equals(identifier, ignoreCase = true) || it.email.equals(identifier, ignoreCase = true)
        }?.takeIf { it.password == password } ?: throw Refused(401, "invalid_credentials")
        val now = Times.now()
        val device = devices.getOrPut(member.id to installId.lowercase()) { Device(Ids.uuid(), installId, now) }.apply {
            name = text(body, "device_name", 190); appPackage = text(body, "app_package", 120)
            appVersion = text(body, "app_version", 40); lastSeen = now
        }
        val session = Session(Ids.uuid(), member, device, now)
        issue(session)
        return grant(session)
    }

    private fun refresh(body: Map<String, Any?>): Any {
        val token = (body["refresh_token"] as? String)?.takeIf { REFRESH.matches(it) } ?: throw Refused(400, "invalid_input")
        val key = (body["recovery_key"] as? String)?.takeIf { KEY.matches(it) } ?: throw Refused(400, "invalid_input")
        val session = refreshTokens[token] ?: throw Refused(401, "invalid_refresh")
        if (session.revoked) throw Refused(401, "session_revoked")
        if (token != session.refreshToken) {
            // A lost reply is asked for again with the same old token and key: same answer.
            if (session.rotatedFrom == token to key) return session.rotationReply!!
            session.revoked = true
            throw Refused(409, "refresh_reuse_detected")
        }
        if (!Times.now().isBefore(session.idleExpires)) throw Refused(401, "refresh_expired")
        session.generation++
        issue(session)
        session.rotatedFrom = token to key
        return grant(session).also { session.rotationReply = it }
    }

    private fun issue(session: Session) {
        val now = Times.now()
        session.accessToken = "ma1_" + Ids.hex(32)
        session.refreshToken = "mr1_" + Ids.hex(32)
        session.accessExpires = now.plusSeconds(accessSeconds)
        session.idleExpires = now.plusSeconds(30L * 86_400)
        refreshTokens[session.refreshToken] = session
        accessTokens[session.accessToken] = session
    }

    private fun grant(session: Session): Any {
        val expires = Times.iso(session.accessExpires)
        val device = session.device
        return linkedMapOf(
            "grant" to linkedMapOf("session_id" to session.id, "generation" to session.generation, "token_type" to "Bearer",
                "access_token" to session.accessToken, "access_expires_at" to expires,
                "refresh_token" to session.refreshToken, "refresh_expires_at" to null),
            "member" to linkedMapOf("login_id" to session.member.loginId, "display_name" to session.member.displayName,
                "preferred_lang" to session.member.language),
            "device" to linkedMapOf("id" to device.id, "install_id" to device.installId, "device_name" to device.name,
                "app_package" to device.appPackage, "app_version" to device.appVersion, "selected_order_item_id" to null,
                "created_at" to Times.iso(device.created), "last_seen_at" to Times.iso(device.lastSeen)),
            "session" to linkedMapOf("id" to session.id, "created_at" to Times.iso(session.created), "access_expires_at" to expires,
                "idle_expires_at" to Times.iso(session.idleExpires), "absolute_expires_at" to Times.iso(session.created.plusSeconds(90L * 86_400))),
        )
    }

    private fun logout(call: Call): Any {
        val session = if (call.bearer != null) authenticate(call) else {
            val token = body(call)["refresh_token"] as? String ?: throw Refused(400, "invalid_input")
            refreshTokens[token]?.takeIf { token == it.refreshToken || it.rotatedFrom?.first == token }
                ?: throw Refused(401, "invalid_refresh")
        }
        session.revoked = true
        return linkedMapOf("logged_out" to true, "session_id" to session.id)
    }

    private fun accesses(session: Session) = linkedMapOf("status" to "ok", "accesses" to accesses.filter { it.memberId == session.member.id }.map {
        linkedMapOf("access_id" to it.id, "service_key" to it.serviceKey, "service_name" to it.serviceName,
            "service_public_name" to it.publicName, "expires_at" to it.expires.toString(), "availability" to "available",
            "mac" to it.mac, "portal_present" to (it.protocol == "stalker"),
            "connection_type" to if (it.protocol == "stalker") "portal" else "xtream")
    })

    private fun mediaConfig(access: Access) = linkedMapOf(
        "access_id" to access.id, "service_key" to access.serviceKey, "protocol" to access.protocol, "media_available" to true,
        "capabilities" to linkedMapOf("live" to true, "epg" to true, "movies" to true, "series" to true, "catchup" to true),
        "stalker" to if (access.protocol == "stalker") linkedMapOf("portal_url" to "http://${Catalogue.STALKER_HOST}/c/",
            "mac" to access.mac, "device_id_1" to null, "device_id_2" to null) else null,
        "xtream" to if (access.protocol == "xtream") linkedMapOf("base_url" to "https://${Catalogue.XTREAM_HOST}",
            "username" to access.username, "password" to access.password) else null,
    )

    private fun nextStep(body: Map<String, Any?>): Any {
        val email = text(body, "email", 190)
        uuid(body, "install_id"); text(body, "app_package", 120)
        return mapOf("next_step" to if (members.any { it.email.equals(email.trim(), ignoreCase = true) }) "login" else "register")
    }

    private fun register(body: Map<String, Any?>): Any {
        val loginId = (body["login_id"] as? String)?.takeIf { Regex("[A-Za-z0-9_-]{4,20}").matches(it) } ?: throw Refused(422, "invalid_input")
        val email = text(body, "email", 190).trim().takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: throw Refused(422, "invalid_input")
        val password = (body["password"] as? String)?.takeIf { it.toByteArray().size in 6..72 } ?: throw Refused(422, "invalid_input")
        val language = (body["language"] as? String)?.takeIf { it in setOf("fr", "en") } ?: throw Refused(422, "invalid_input")
        if (members.any { it.loginId.equals(loginId, ignoreCase = true) || it.email.equals(email, ignoreCase = true) }) {
            throw Refused(409, "account_exists")
        }
        members += Member(++nextId, loginId, email, password, loginId, language, false)
        return linkedMapOf("status" to "created", "email_verification_required" to true)
    }

    private fun resend(member: Member): Any {
        val now = Times.now()
        if (member.lastResend?.let { now.isBefore(it.plusSeconds(60)) } == true) throw Refused(429, "rate_limited")
        member.lastResend = now
        return mapOf("status" to "accepted")
    }

    private fun summary(member: Member) = linkedMapOf<String, Any?>("support_available" to true, "conversation_id" to member.conversation,
        "unread_count" to member.messages.count { it.fromSupport && !it.read })

    private fun messages(member: Member, query: Map<String, String>): Any {
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
        val before = query["before_id"]?.let { it.toLongOrNull()?.takeIf { id -> id > 0 } ?: throw Refused(400, "invalid_input") }
        val after = query["after_id"]?.let { it.toLongOrNull()?.takeIf { id -> id > 0 } ?: throw Refused(400, "invalid_input") }
        if (before != null && after != null) throw Refused(400, "invalid_input")
        val (page, more) = if (after != null) {
            val newer = member.messages.filter { it.id > after }
            newer.take(limit) to (newer.size > limit)
        } else {
            val older = member.messages.filter { before == null || it.id < before }
            older.takeLast(limit) to (older.size > limit)
        }
        return summary(member) + linkedMapOf("messages" to page.map {
            linkedMapOf("id" to it.id, "from_support" to it.fromSupport, "text" to it.text, "created_at" to Times.iso(it.createdAt),
                "has_attachment" to false, "is_auto_reply" to it.autoReply, "read" to it.read)
        }, "has_more" to more)
    }

    private fun send(member: Member, body: Map<String, Any?>): Any {
        val text = (body["text"] as? String)?.takeIf { it.isNotBlank() && it.toByteArray().size <= 4000 } ?: throw Refused(422, "invalid_input")
        val conversation = member.conversation ?: (++nextId).also { member.conversation = it }
        val message = Message(++nextId, false, text, Times.now(), autoReply = false, read = false)
        member.messages += message
        // The help desk's automatic acknowledgement, once per conversation; it marks the member's messages read.
        if (member.messages.none { it.autoReply }) {
            member.messages.forEach { it.read = true }
            member.messages += Message(++nextId, true, "Thank you, we have your message. Support answers within one working day.",
                Times.now(), autoReply = true, read = false)
        }
        return linkedMapOf("conversation_id" to conversation, "message_id" to message.id)
    }

    private fun read(member: Member, body: Map<String, Any?>): Any {
        val last = (body["last_seen_message_id"] as? String)?.toLongOrNull()?.takeIf { it > 0 } ?: throw Refused(400, "invalid_input")
        val marked = member.messages.filter { it.fromSupport && !it.read && it.id <= last }.onEach { it.read = true }
        return linkedMapOf("marked_read" to marked.size, "unread_count" to member.messages.count { it.fromSupport && !it.read })
    }

    /** The adult live categories and channels of the access's catalogue. */
    private fun parental(access: Access): Any {
        val categoryStates = catalogue.liveCategories.associate { it.id to if (it.adult) "adult" else "general" }
        val channelStates = catalogue.channels.associate { it.id to categoryStates.getValue(it.category) }
        val categories = categoryStates.filterValues { it == "adult" }.keys.toList()
        val channels = channelStates.filterValues { it == "adult" }.keys.toList()
        return linkedMapOf("access_id" to access.id, "available" to true, "category_ids" to categories, "channel_ids" to channels,
            "category_states" to categoryStates, "channel_states" to channelStates,
            "revision" to Ids.sha256("${access.id}|$categoryStates|$channelStates"))
    }

    /** Resolves a past (replay) or running (start-over) programme of an archived channel to the provider's timeshift URL. */
    private fun catchup(session: Session, body: Map<String, Any?>): Any {
        val access = access(session, body["access_id"])
        val start = (body["program_start_epoch"] as? String)?.toLongOrNull() ?: throw Refused(400, "invalid_input")
        val end = (body["program_end_epoch"] as? String)?.toLongOrNull() ?: throw Refused(400, "invalid_input")
        val mode = (body["mode"] as? String)?.takeIf { it in setOf("replay", "start_over") } ?: throw Refused(400, "invalid_input")
        if (start <= 0 || end <= start || end - start > 43_200) throw Refused(400, "invalid_input")
        if (access.protocol != "xtream" || access.serviceKey != "mtb_ultimate") throw Refused(403, "catchup_unavailable")
        val channel = catalogue.channels.firstOrNull { it.id == body["public_stream_id"] } ?: throw Refused(404, "channel_not_found")
        val now = Times.now()
        val programme = catalogue.programmes(channel, Instant.ofEpochSecond(start), Instant.ofEpochSecond(end))
            .firstOrNull { it.start.epochSecond == start && it.end.epochSecond == end } ?: throw Refused(404, "programme_not_found")
        if (!catalogue.archived(programme, now)) throw Refused(409, "catchup_unavailable")
        val playbackEnd = if (mode == "replay") {
            if (programme.end > now) throw Refused(409, "programme_not_ended")
            end
        } else minOf(end, now.epochSecond)
        val offset = start % 60
        val minutes = (playbackEnd - start + offset + 59) / 60
        val wall = WALL.format(Instant.ofEpochSecond(start - offset))
        fun part(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        return linkedMapOf(
            "playback_url" to "https://${Catalogue.XTREAM_HOST}/timeshift/${part(access.username!!)}/${part(access.password!!)}/$minutes/$wall/${channel.id}.ts",
            "mode" to mode, "program_start_epoch" to start, "program_end_epoch" to end, "playback_end_epoch" to playbackEnd,
            "duration_seconds" to playbackEnd - start, "initial_offset_seconds" to offset,
            "expires_at" to now.epochSecond + 6 * 3600,
        )
    }

    fun text(body: Map<String, Any?>, name: String, max: Int): String = (body[name] as? String)?.takeIf {
        it.isNotEmpty() && it.toByteArray().size <= max && it.none { c -> c < ' ' || c == '\u007f' }
    } ?: throw Refused(400, "invalid_input")

    private fun uuid(body: Map<String, Any?>, name: String) =
        text(body, name, 36).takeIf { UUID.matches(it) } ?: throw Refused(400, "invalid_input")

    companion object {
        private val REFRESH = Regex("mr1_[a-f0-9]{64}")
        private val KEY = Regex("[a-f0-9]{64}")
        val UUID = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
        /** The timeshift path's wall time: the programme's start minute, UTC. */
        private val WALL = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC)
    }
}
