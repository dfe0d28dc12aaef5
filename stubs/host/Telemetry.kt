/*
 * Stand-in (host side) for the analytics collector (`https://media.example/cartadmin/member/api/v1/
 * analytics.php`: runs opened, updated and closed with sequence numbers, events kept) and the
 * device-identity endpoint (`https://player-backend.example/…/analytics-device.php`: a scope and
 * ticket per member, then the observed pseudonym). Both take the member backend's access tokens.
 */
package standin

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class Telemetry(private val backend: MemberBackend, private val release: UpdateRelease) {
    class Run(val id: String, val memberId: Long) {
        var lastSeq = 0L
        var closed = false
        var foreground = false
        var playback: Map<*, *>? = null
        val events = mutableListOf<Map<*, *>>()
    }

    private val runs = mutableMapOf<String, Run>()
    private val opened = mutableMapOf<String, String>()
    private val secret = Ids.hex(32)
    /** Pseudonyms observed per member. */
    private val pseudonyms = mutableMapOf<Long, MutableSet<String>>()

    fun analytics(call: Call) { synchronized(backend) {
        if (call.path != "/cartadmin/member/api/v1/analytics.php") return call.fail(404, "not_found")
        if (call.method != "POST") return call.fail(405, "invalid_input")
        val member = backend.authenticate(call).member.id
        val body = backend.body(call)
        if (call.body.toByteArray().size > 8_192) return call.fail(413, "request_too_large")
        if (body["schema_version"] != 1L) return call.fail(400, "unsupported_schema")
        when (body["operation"]) {
            "open" -> {
                val event = (body["event_uuid"] as? String)?.takeIf { MemberBackend.UUID.matches(it) } ?: return call.fail(400, "invalid_input")
                if (body["app"] !is Map<*, *>) return call.fail(400, "invalid_input")
                val id = opened.getOrPut(event) { Ids.uuid().also { runs[it] = Run(it, member) } }
                call.ok(linkedMapOf("schema_version" to 1, "run_id" to id, "next_seq" to 1, "playing_interval_seconds" to 30,
                    "idle_interval_seconds" to 60, "stale_after_seconds" to 120))
            }
            "update", "close" -> {
                val run = runs[body["run_id"]]?.takeIf { it.memberId == member } ?: return call.fail(404, "context_superseded")
                val seq = body["seq"] as? Long ?: return call.fail(400, "invalid_input")
                val events = (body["events"] as? List<*>).orEmpty()
                if (seq < 1 || events.size > 8) return call.fail(400, "invalid_input")
                val stale = seq <= run.lastSeq || run.closed
                if (!stale) {
                    run.lastSeq = seq
                    run.closed = body["operation"] == "close"
                    run.foreground = body["is_foreground"] == true
                    run.playback = body["playback"] as? Map<*, *>
                    events.filterIsInstance<Map<*, *>>().forEach(run.events::add)
                }
                call.ok(linkedMapOf("schema_version" to 1, "accepted_seq" to maxOf(seq, run.lastSeq),
                    "status" to if (stale) "stale" else "accepted", "last_received_at" to Times.plain(Times.now())))
            }
            else -> call.fail(400, "invalid_input")
        }
    } }

    fun deviceIdentity(call: Call) { synchronized(backend) {
        if (call.path != "/cartadmin/member/api/v1/analytics-device.php") return call.fail(404, "not_found")
        val member = backend.authenticate(call).member.id
        val body = backend.body(call)
        if (body["version"] != 1L) return call.fail(400, "invalid_input")
        val scope = sign("scope", member.toString())
        when (body["operation"]) {
            "scope" -> call.ok(linkedMapOf("status" to "ready", "version" to 1, "scope" to scope,
                "signer_sha256" to release.signerSha256, "derivation_key" to sign("derive", scope),
                "scope_ticket" to sign("ticket", scope)))
            "observe" -> {
                val pseudonym = (body["pseudonym"] as? String)?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
                if (body["scope"] != scope || body["scope_ticket"] != sign("ticket", scope) || pseudonym == null) {
                    return call.fail(400, "invalid_input")
                }
                pseudonyms.getOrPut(member) { mutableSetOf() } += pseudonym
                call.ok(linkedMapOf("status" to "observed"))
            }
            else -> call.fail(400, "invalid_input")
        }
    } }

    private fun sign(label: String, value: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        with(Ids) { doFinal("$label\u0000$value".toByteArray()).hex() }
    }
}
