/*
 * Client for the member HTTP API. The constructor checks the base URL and the app metadata and
 * throws ApiFailure.invalidInput on any mismatch. Each public call checks its own arguments first,
 * builds a JSON body where needed, and sends it through exchange, which joins the route onto
 * base/member/api/v1, attaches the session access token if a session is given and unwraps the
 * reply with MemberJson.envelope. The matching MemberJson function then turns that object into the
 * result. Errors other than ApiFailure leave exchange as ApiFailure.transport.
 */
package biz.alvavan.universalplayer.api

import java.net.URI
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal class HttpMemberApi(
    baseUrl: String,
    private val appPackage: String = "",
    private val appVersion: String = "",
    private val deviceName: String = "",
    private val transport: MemberTransport = HttpsMemberTransport()
) : MemberApi {
    /**
     * Trailing slashes are removed here so that joining a route in exchange yields no double
     * slash.
     */
    private val base = validateBase(baseUrl)

    init {
        // The package needs two or more dot-separated parts, each starting with a letter, such as
        // "a.b1", and at most 120 characters.
        if (!appPackage.matches(Regex("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")) || appPackage.length > 120) throw ApiFailure.invalidInput()
        if (!validText(appVersion, 40) || !validText(deviceName, 190)) throw ApiFailure.invalidInput()
    }

    @Throws(ApiFailure::class, JSONException::class)
    override fun login(identifier: String, password: String, installId: String): MemberSession {
        // Only the identifier is trimmed; the password is checked and sent exactly as given.
        val trimmed = identifier.trim()
        if (!(
            validText(trimmed, 190) &&
                password.isNotEmpty() &&
                password.toByteArray(Charsets.UTF_8).size <= 1024 &&
                '\u0000' !in password &&
                MemberJson.isUuid(installId)
        )) throw ApiFailure.invalidInput()
        val body = JSONObject()
            .put("identifier", trimmed)
            .put("password", password)
            .put("install_id", installId)
            .put("device_name", deviceName)
            .put("app_package", appPackage)
            .put("app_version", appVersion)
        return MemberJson.login(exchange("login.php", "POST", body.toString(), null), installId, appPackage)
    }

    override fun accesses(session: MemberSession): List<MemberAccess> =
        MemberJson.accesses(exchange("accesses.php", "GET", null, session), session.accessToken)

    @Throws(ApiFailure::class, JSONException::class)
    override fun refresh(refreshToken: String, recoveryKey: String, installId: String): MemberSession {
        validateRefreshCredential(refreshToken, recoveryKey)
        if (!MemberJson.isUuid(installId)) throw ApiFailure.invalidInput()
        // The install id is not sent; it goes only to MemberJson.refresh together with the old
        // refresh token.
        val body = JSONObject().put("refresh_token", refreshToken).put("recovery_key", recoveryKey)
        return MemberJson.refresh(
            exchange("refresh.php", "POST", body.toString(), null),
            installId,
            appPackage,
            refreshToken
        )
    }

    override fun mediaConfig(session: MemberSession, accessId: Long): MediaConfigSummary {
        // A positive Long prints as plain digits, so the query value needs no encoding.
        if (accessId <= 0) throw ApiFailure.invalidInput()
        return MemberJson.mediaConfig(
            exchange("media-config.php?access_id=$accessId", "GET", null, session),
            accessId,
            session.accessToken
        )
    }

    @Throws(ApiFailure::class)
    override fun logout(session: MemberSession) {
        // Sends an empty JSON object with the session token; the session id is handed to the
        // parser.
        MemberJson.logout(exchange("logout.php", "POST", "{}", session), session.sessionId)
    }

    @Throws(ApiFailure::class, JSONException::class)
    override fun logoutRefresh(refreshToken: String, recoveryKey: String?) {
        validateRefreshCredential(refreshToken, recoveryKey)
        val body = JSONObject().put("refresh_token", refreshToken)
        // The recovery key is added only when present; the token alone suffices for this request.
        recoveryKey?.let { body.put("recovery_key", it) }
        MemberJson.logout(exchange("logout.php", "POST", body.toString(), null))
    }

    @Throws(ApiFailure::class)
    private fun validateRefreshCredential(refreshToken: String, recoveryKey: String?) {
        if (!(
            refreshToken.matches(Regex("mr1_[a-f0-9]{64}"))
                && (recoveryKey == null || recoveryKey.matches(Regex("[a-f0-9]{64}")))
        )) throw ApiFailure.invalidInput()
    }

    /**
     * ApiFailure is rethrown unchanged so that failures raised in MemberJson.envelope or the
     * transport keep their kind; other exceptions, including URL, IO and JSON errors, become
     * transport failures.
     */
    private fun exchange(route: String, method: String, body: String?, session: MemberSession?): JSONObject = try {
        transport.execute(MemberRequest(
            URL("$base/member/api/v1/$route"),
            method,
            body?.toByteArray(Charsets.UTF_8),
            session?.accessToken
        )).let(MemberJson::envelope)
    } catch (raised: ApiFailure) {
        throw raised
    } catch (_: Exception) {
        throw ApiFailure.transport()
    }

    private fun validateBase(value: String): String = try {
        val uri = URI(value)
        // The path may only be plain segments of letters, digits, underscores and hyphens with an
        // optional trailing slash, and port -1 means none was given.
        require(
            uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null && uri.port in -1..65_535 &&
                uri.port != 0 && uri.rawPath.orEmpty().matches(Regex("(?:/[A-Za-z0-9_-]+)*/?"))
        )
        value.trimEnd('/')
    } catch (_: Exception) {
        throw ApiFailure.invalidInput()
    }

    /**
     * Refuses empty text, text longer than maximumBytes in UTF-8, and any control character or
     * DEL.
     */
    private fun validText(value: String, maximumBytes: Int): Boolean =
        value.isNotEmpty() &&
            value.toByteArray(Charsets.UTF_8).size <= maximumBytes &&
            value.none { it.code < 0x20 || it.code == 0x7f }
}
