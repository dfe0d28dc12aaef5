/*
 * Runs a two-step device identification against the member analytics endpoint. A "scope" request
 * returns a scope, a ticket, a derivation key and the expected signer hash, and only when that
 * hash equals the installed signer is an "observe" request sent with an HMAC-SHA256 pseudonym of
 * the normalized Android ID. Every request carries the bearer of the current grant, which must
 * keep the starting owner and epoch. One 401 retry is allowed per identify call, after recovery is
 * requested. Replies are accepted only when their key sets match exactly, and any failure ends
 * identification silently.
 */
package biz.alvavan.universalplayer.analytics

import java.net.URI
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.json.JSONTokener

private const val VERSION = 1
/**
 * Grants whose bearer does not match this shape are never sent, because send returns null for
 * them.
 */
private val bearer = Regex("ma1_[a-f0-9]{64}")
private val hex64 = Regex("[a-f0-9]{64}")

class DeviceIdentityClient(
    baseUrl: String,
    private val transport: AnalyticsHttpTransport = AnalyticsHttpsTransport()
) {
    // Built at construction, so an unacceptable base URL fails here, through require or the URI
    // parser, rather than on first use.
    private val endpoint = endpointFor(baseUrl)

    fun identify(
        started: AnalyticsGrant,
        grant: () -> AnalyticsGrant?,
        recover: (AnalyticsGrant) -> Unit,
        readAndroidId: () -> String?,
        installedSigner: () -> String?
    ) {
        val androidId = normalizeAndroidId(readAndroidId()) ?: return
        val signer = installedSigner() ?: return
        // Shared by both posts of one call, so if the scope request uses the retry, none is left
        // for observe.
        var refreshed = false
        // Only grants of the same owner and epoch as the starting one are used.
        fun current(): AnalyticsGrant? =
            grant()?.takeIf { it.owner == started.owner && it.epoch == started.epoch }
        fun post(request: JSONObject): JSONObject? {
            val sent = current() ?: return null
            val payload = request.toString().toByteArray(Charsets.UTF_8)
            var response = send(sent, payload) ?: return null
            // Retry once with a newer grant after the server rejects the access token.
            if (!refreshed && response.status == 401 && recoverable(response.body)) {
                refreshed = true
                var latest = current() ?: return null
                // Recovery is requested only when the grant has not advanced since the rejected
                // send. For example, if revision 3 was sent and the current revision is still 3,
                // recover is called; a revision of 4 afterwards is resent, while anything still at
                // 3 or lower ends the attempt.
                if (latest.revision == sent.revision) recover(
                    sent
                )
                latest = current() ?: return null
                if (latest.revision <= sent.revision) return null
                response = send(latest, payload) ?: return null
            }
            // Checked again after the reply, so a reply that arrives after the owner or epoch
            // changed is discarded.
            if (current() == null || response.status != 200) return null
            val body = parseObject(response.body) ?: return null
            val data = body.opt("data") as? JSONObject ?: return null
            return data.takeIf {
                body.hasOnly("success", "data") && body.opt("success") == true
            }
        }
        val scopeReply = post(JSONObject().put("operation", "scope").put("version", VERSION))
        // The scope reply must hold exactly these six keys, have status "ready", carry VERSION and
        // name the same signer hash the device reports.
        if (scopeReply == null || !scopeReply.hasOnly(
                "status",
                "version",
                "scope",
                "signer_sha256",
                "derivation_key",
                "scope_ticket"
            ) || scopeReply.opt("status") != "ready" || scopeReply.opt("version") != VERSION || scopeReply.hex(
                "signer_sha256"
            ) != signer
        ) return
        val scope = scopeReply.hex("scope") ?: return
        val ticket = scopeReply.hex("scope_ticket") ?: return
        val key = scopeReply.hex("derivation_key") ?: return
        val pseudonym = derive(key, androidId)
        // The observe reply is not inspected, and identify returns the same way whether it
        // succeeds or not.
        post(
            JSONObject().put("operation", "observe").put("version", VERSION).put("scope", scope)
                .put("scope_ticket", ticket).put("pseudonym", pseudonym)
        )
    }

    private fun send(grant: AnalyticsGrant, payload: ByteArray): AnalyticsHttpResponse? =
        try {
            if (!bearer.matches(grant.bearer)) null else transport.execute(
                AnalyticsHttpRequest(endpoint, payload, grant.bearer)
            )
        } catch (e: Exception) {
            null
        }

    private fun recoverable(body: String): Boolean {
        val value = parseObject(body) ?: return false
        return value.hasOnly(
            "success",
            "error"
        ) && value.opt("success") == false && value.opt("error") in setOf(
            "access_expired",
            "invalid_access"
        )
    }

    private fun parseObject(body: String): JSONObject? =
        try {
            // Bodies over 16384 UTF-8 bytes are rejected before parsing. nextClean returns the NUL
            // character only at end of input, so any content after the object also rejects the
            // body.
            if (body.toByteArray(Charsets.UTF_8).size > AnalyticsHttpsTransport.MAX_RESPONSE_BYTES) null else {
                val tokener = JSONTokener(body)
                (tokener.nextValue() as? JSONObject)?.takeIf { tokener.nextClean() == '\u0000' }
            }
        } catch (e: Exception) {
            null
        }

    // Key order does not matter, but any extra or missing key fails the check.
    private fun JSONObject.hasOnly(vararg names: String): Boolean =
        keys().asSequence().toSet() == names.toSet()

    // A 64-digit lowercase hex value that is not all zeros.
    private fun JSONObject.hex(name: String): String? =
        (opt(name) as? String)?.takeIf { hex64.matches(it) && it.any { char -> char != '0' } }

    companion object {
        private val androidHex = Regex("[a-fA-F0-9]{1,16}")

        /**
         * Each byte is masked to 0..255 and written as two lowercase digits; for example, -1
         * becomes "ff".
         */
        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

        private fun endpointFor(baseUrl: String): URL {
            val uri = URI(baseUrl)
            // Accepts only https with a host, no user info, query or fragment, a default or
            // nonzero port, and a path made of letters, digits, slashes, underscores and hyphens.
            require(
                uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.port in -1..65535 && uri.port != 0 && uri.rawPath.orEmpty()
                    .matches(Regex("[/A-Za-z0-9_-]*"))
            )
            // Trailing slashes are trimmed so that the fixed path is joined with a single slash.
            return URL(baseUrl.trimEnd('/') + "/member/api/v1/analytics-device.php")
        }

        private fun normalizeAndroidId(value: String?): String? {
            // One to sixteen hex digits in either case are lowercased and left-padded with zeros;
            // for example, "ABC" becomes "0000000000000abc".
            val id =
                value?.takeIf { androidHex.matches(it) }?.lowercase()?.padStart(
                    16,
                    '0'
                ) ?: return null
            // The all-zero id and one fixed value are treated as no id.
            return id.takeUnless { it == "0000000000000000" || it == "9774d56d682e549c" }
        }

        private fun derive(key: String, normalizedId: String): String {
            // The key comes from hex(), so it has 64 hex digits and splits into 32 bytes.
            val bytes = ByteArray(32) { key.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            return try {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(bytes, "HmacSHA256"))
                // The MAC input is a fixed label, a NUL byte and the id, all in ASCII, and the
                // result is 64 lowercase hex digits.
                hex(mac.doFinal(("vydeo-device-android-v1\u0000$normalizedId").toByteArray(Charsets.US_ASCII)))
            } finally {
                // The key bytes are zeroed whether or not the MAC succeeds.
                bytes.fill(0)
            }
        }
    }
}
