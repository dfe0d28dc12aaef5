/*
 * Client for a member account HTTPS API that decides the sign-in step, registers accounts, reads
 * account state and runs a support conversation. Each public call runs inside parsed and sends its
 * request through exchange, which maps transport errors and HTTP statuses to AccountFailure or
 * ApiFailure. The unwrapped data object is then checked strictly for its exact key set, value
 * types, byte lengths and positivity. Any other exception, including a failed check or error call,
 * becomes INVALID_RESPONSE at the parsed boundary. The class keeps no mutable state, and the
 * session's access token is supplied per call.
 */
package biz.alvavan.universalplayer.api

import java.net.URI
import java.net.URL
import java.time.Instant
import org.json.JSONObject
import org.json.JSONTokener

internal class AccountHttpApi(
    baseUrl: String,
    private val transport: MemberTransport = HttpsMemberTransport()
) : AccountApi {
    /**
     * Trailing slashes are stripped so that the route join in exchange yields a single slash. The
     * URI must use https, have a host, and carry no user info, query or fragment. The port must be
     * the default (-1) or within 1..65535. The path may hold only slashes, ASCII letters, digits,
     * underscores and hyphens.
     */
    private val base = baseUrl.trimEnd('/').also {
        val uri = URI(it)
        require(
            uri.scheme == "https" && !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null && uri.rawQuery == null &&
                uri.rawFragment == null && uri.port in -1 until 65536 &&
                uri.port != 0 && Regex("[/A-Za-z0-9_-]*").matches(uri.rawPath.orEmpty())
        )
    }

    override fun nextStep(
        email: String,
        installationId: String,
        appPackage: String
    ): Boolean = parsed {
        val data = exchange(
            "auth-next-step.php", "POST",
            JSONObject()
                .put("email", email)
                .put("install_id", installationId)
                .put("app_package", appPackage), null
        )
        // Exact key-set check: a response with an extra or missing field is rejected, not ignored.
        data.keys("next_step")
        when (data.string("next_step", 16)) {
            "login" -> true
            "register" -> false
            else -> throw AccountFailure(AccountError.INVALID_RESPONSE)
        }
    }

    override fun register(
        loginId: String,
        email: String,
        password: String,
        language: String
    ): RegistrationResult {
        // Input is rejected before any request. The password limit counts UTF-8 bytes, so three
        // two-byte characters make 6 bytes and pass, while 73 ASCII characters fail.
        if (!(
                loginId.matches(Regex("[A-Za-z0-9_-]{4,20}")) &&
                    email.isNotBlank() && email.length <= 190 &&
                    password.toByteArray().size in 6..72 &&
                    !password.contains('\u0000') && language in setOf("fr", "en")
                )
        ) {
            throw AccountFailure(AccountError.INVALID_INPUT)
        }
        return parsed {
            val data = exchange(
                "register.php", "POST",
                JSONObject().put("login_id", loginId).put("email", email)
                    .put("password", password).put("language", language), null
            )
            data.keys("status", "email_verification_required")
            // Any status other than created, or a false verification flag, fails the check, so a
            // returned result always reports that verification is required.
            check(
                data.string("status", 16) == "created" &&
                    data.bool("email_verification_required")
            )
            RegistrationResult(emailVerificationRequired = true)
        }
    }

    override fun accountState(session: MemberSession): MemberAccountState = parsed {
        val data = exchange("account-state.php", "GET", null, session)
        // Two response shapes are accepted. email_verified must be a boolean in both but is not
        // returned. The state is null when the server omits the verification field.
        if (data.has("email_verification_required")) {
            data.keys("email_verified", "email_verification_required")
            data.bool("email_verified")
            MemberAccountState(data.bool("email_verification_required"))
        } else {
            data.keys("email_verified")
            data.bool("email_verified")
            MemberAccountState(null)
        }
    }

    override fun resendVerification(session: MemberSession) = parsed {
        val data = exchange("resend-verification.php", "POST", JSONObject(), session)
        data.keys("status")
        check(data.string("status", 16) == "accepted")
    }

    override fun support(session: MemberSession): SupportSummary = parsed {
        val data = exchange(
            "support-conversation.php", "GET", null, session
        )
        data.keys(
            "support_available", "conversation_id", "unread_count",
            "support_name"
        )
        // support_name is validated to at most 80 bytes but is not part of the summary.
        data.string("support_name", 80)
        data.summary()
    }

    override fun messages(
        session: MemberSession,
        before: Long?,
        after: Long?
    ): SupportPage = parsed {
        // Non-positive cursors, or both cursors at once, are rejected
        // before any request is made.
        check(before == null || before > 0)
        check(after == null || after > 0)
        check(before == null || after == null)
        // The page size is fixed at 50, which is why a longer messages array is rejected below.
        val cursor = when {
            before != null -> "&before_id=$before"
            after != null -> "&after_id=$after"
            else -> ""
        }
        val data = exchange(
            "support-messages.php?limit=50$cursor", "GET", null, session
        )
        data.keys(
            "support_available", "conversation_id", "unread_count",
            "messages", "has_more"
        )
        val array = data.getJSONArray("messages")
        check(array.length() <= 50)
        val messages = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            item.keys(
                "id", "from_support", "text", "created_at",
                "has_attachment", "is_auto_reply", "read"
            )
            val id = item.positive("id")
            // Every returned identifier lies strictly beyond the requested
            // cursor (after_id: newer, before_id: older), also when
            // has_more is false.
            check(before == null || id < before)
            check(after == null || id > after)
            val createdAt = item.string("created_at", 40)
            // created_at must parse as an ISO-8601 instant, but the original string is what is
            // stored.
            Instant.parse(createdAt)
            SupportMessage(
                id = id,
                fromSupport = item.bool("from_support"),
                text = item.string("text", 16384),
                createdAt = createdAt,
                hasAttachment = item.bool("has_attachment"),
                isAutoReply = item.bool("is_auto_reply"),
                read = item.bool("read")
            )
        }.sortedBy { it.id }
        // Messages are re-sorted by ascending id whatever order the server used. Duplicate ids
        // fail this check.
        check(messages.map { it.id }.distinct().size == messages.size)
        val summary = data.summary()
        // A non-empty page without support availability or without a
        // conversation identifier is inconsistent.
        check(summary.available || messages.isEmpty())
        check(summary.conversationId != null || messages.isEmpty())
        SupportPage(summary, messages, data.bool("has_more"))
    }

    override fun send(
        session: MemberSession,
        text: String
    ): SupportReceipt = parsed {
        if (!(
                text.isNotBlank() && text.toByteArray().size <= 4000 &&
                    !text.contains('\u0000')
                )
        ) {
            throw AccountFailure(AccountError.INVALID_INPUT)
        }
        val data = exchange(
            "support-message.php", "POST", JSONObject()
                .put("text", text), session
        )
        data.keys("conversation_id", "message_id")
        SupportReceipt(
            data.positive("conversation_id"), data.positive("message_id")
        )
    }

    override fun read(
        session: MemberSession,
        lastSeenId: Long
    ): Int = parsed {
        check(lastSeenId > 0)
        // The cursor is sent as a JSON string, not a number.
        val data = exchange(
            "support-read.php", "POST", JSONObject()
                .put("last_seen_message_id", lastSeenId.toString()),
            session
        )
        data.keys("marked_read", "unread_count")
        // marked_read must be a valid count but is discarded, and the unread count is the result.
        data.count("marked_read")
        data.count("unread_count")
    }

    /**
     * get throws if conversation_id is absent, so the key must be present even when its value is
     * JSON null.
     */
    private fun JSONObject.summary() = let { data ->
        val available = data.bool("support_available")
        val conversation = if (data.get("conversation_id") == JSONObject.NULL) {
            null
        } else {
            data.positive("conversation_id")
        }
        val unread = data.count("unread_count")
        // Unavailable support must not report a conversation or unread messages.
        check(available || (conversation == null && unread == 0))
        SupportSummary(available, conversation, unread)
    }

    private fun exchange(
        route: String,
        method: String,
        input: JSONObject?,
        session: MemberSession?
    ): JSONObject {
        // Transport errors other than ApiFailure become a NETWORK failure.
        // Decoding errors are not caught here: the parsed boundary maps them
        // to INVALID_RESPONSE.
        val response = try {
            // With no input the request has no body, and with no session it has no token.
            transport.execute(
                MemberRequest(
                    URL("$base/member/api/v1/$route"), method,
                    input?.toString()?.toByteArray(), session?.accessToken
                )
            )
        } catch (failure: ApiFailure) {
            // ApiFailure passes through unchanged so that the generic catch below does not turn it
            // into NETWORK.
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(AccountError.NETWORK)
        }
        val body = response.body
        // The limit is 1 MiB measured in UTF-8 bytes, not characters.
        if (body.toByteArray().size > HttpsMemberTransport.MAX_RESPONSE_BYTES) {
            throw AccountFailure(AccountError.INVALID_RESPONSE)
        }
        // Only authenticated calls can yield ApiFailure here. A 401 always does, while 403 or 409
        // do only with the codes account_blocked or refresh_reuse_detected. For example, a 409
        // with account_exists falls through and becomes ACCOUNT_EXISTS.
        if (session != null && response.statusCode in setOf(401, 403, 409)) {
            val error = runCatching { JSONObject(body).optString("error") }.getOrNull()
            if (response.statusCode == 401 || error in setOf(
                    "account_blocked", "refresh_reuse_detected"
                )
            ) {
                throw ApiFailure.http(response.statusCode, authCode = error)
            }
        }
        // A 401 on a call without a session reaches this branch and maps to UNAVAILABLE.
        if (response.statusCode !in setOf(200, 201)) {
            val code = runCatching { JSONObject(body).optString("error") }.getOrNull()
            throw AccountFailure(
                if (response.statusCode == 409 && code == "account_exists") {
                    AccountError.ACCOUNT_EXISTS
                } else when (response.statusCode) {
                    429 -> AccountError.RATE_LIMITED
                    400, 413, 415, 422 -> AccountError.INVALID_INPUT
                    else -> AccountError.UNAVAILABLE
                }
            )
        }
        // Only a single top-level object is accepted. nextClean returns the NUL character at end
        // of input, so anything after the object other than whitespace fails the check.
        val tokener = JSONTokener(body)
        val root = tokener.nextValue() as? JSONObject
            ?: throw AccountFailure(AccountError.INVALID_RESPONSE)
        check(tokener.nextClean() == '\u0000')
        // Every response is wrapped in an envelope of exactly success and data, and success must
        // be true.
        root.keys("success", "data")
        check(root.bool("success"))
        return root.getJSONObject("data")
    }

    private fun JSONObject.keys(vararg expected: String) {
        // Set equality means order does not matter, but missing and extra keys both fail.
        check(keys().asSequence().toSet() == expected.toSet())
    }

    private fun JSONObject.bool(key: String) = get(key) as? Boolean
        ?: error("Invalid contract")

    /**
     * Only values the JSON library decoded as Int or Long pass. A decimal such as 3.0, or a number
     * too large for Long, fails.
     */
    private fun JSONObject.integer(key: String): Long {
        val value = get(key)
        check(value is Int || value is Long)
        return (value as Number).toLong()
    }

    private fun JSONObject.positive(key: String) = integer(key).also { check(it > 0) }

    /**
     * Counts are non-negative and must fit in an Int, so 2147483648 is rejected.
     */
    private fun JSONObject.count(key: String) =
        integer(key).also { check(it in 0..Int.MAX_VALUE.toLong()) }.toInt()

    /**
     * maximum counts UTF-8 bytes, so a 16-byte limit allows only 8 two-byte characters.
     */
    private fun JSONObject.string(key: String, maximum: Int) =
        (get(key) as? String ?: error("Invalid contract")).also {
            check(it.toByteArray().size <= maximum && !it.contains('\u0000'))
        }

    /**
     * Inline, so the action may throw AccountFailure directly, as send does, and it passes through
     * unchanged.
     */
    private inline fun <T> parsed(action: () -> T): T = try {
        action()
    } catch (failure: AccountFailure) {
        throw failure
    } catch (failure: ApiFailure) {
        throw failure
    } catch (_: Exception) {
        throw AccountFailure(AccountError.INVALID_RESPONSE)
    }
}
