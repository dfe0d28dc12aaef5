/*
 * Executes a MemberRequest over HTTPS and returns its status code with the body decoded as strict
 * UTF-8. Only https URLs are accepted, redirects are not followed, and a 3xx reply comes back with
 * an empty body. The body is capped at maxResponseBytes through both the declared Content-Length
 * and a running count while reading. ApiFailure passes through unchanged, any other exception
 * becomes a transport failure, and the connection is always disconnected.
 */
package biz.alvavan.universalplayer.api

import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.net.ssl.HttpsURLConnection

class HttpsMemberTransport(
    private val maxResponseBytes: Int = MAX_RESPONSE_BYTES,
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) : MemberTransport {
    init {
        // The allowed range is 1 to 12 times the default cap, so at most 12,582,912 bytes.
        require(maxResponseBytes in 1..MAX_RESPONSE_BYTES * 12)
    }

    override fun execute(request: MemberRequest): MemberHttpResponse {
        var connection: HttpsURLConnection? = null
        try {
            if (request.url.protocol != "https") throw ApiFailure.invalidInput()
            connection = connect(request.url)
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = request.method
            connection.setRequestProperty("Accept", "application/json")
            request.accessToken?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            request.body?.let { payload ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends the payload size as Content-Length instead of buffering
                // or chunking the body.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }
            }
            val code = connection.responseCode
            if (code in 300..399) return MemberHttpResponse(code, "")
            // A missing Content-Length reads as -1 and passes here, which leaves the read loop as
            // the only limit.
            if (connection.contentLengthLong > maxResponseBytes) {
                throw ApiFailure.invalidResponse()
            }
            val stream = (if (code >= 400) connection.errorStream else connection.inputStream)
            val body = ByteArrayOutputStream()
            stream?.use { source ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = source.read(buffer)
                    if (count == -1) break
                    // The limit is checked before writing: with a 1,048,576 cap, 1,045,000 bytes
                    // buffered and an 8,192-byte read, the total of 1,053,192 exceeds the cap and
                    // the call fails.
                    if (body.size() + count > maxResponseBytes) {
                        throw ApiFailure.invalidResponse()
                    }
                    body.write(buffer, 0, count)
                }
            }
            // Strict UTF-8 decoding: malformed bodies fail as transport errors
            val decoded = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body.toByteArray()))
                .toString()
            return MemberHttpResponse(code, decoded)
        } catch (error: ApiFailure) {
            throw error
        } catch (error: Exception) {
            throw ApiFailure.transport()
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val MAX_RESPONSE_BYTES = 1024 * 1024
    }
}
