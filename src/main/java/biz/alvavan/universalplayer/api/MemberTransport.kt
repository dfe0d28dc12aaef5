/*
 * Sends one member API request and returns the raw status and body.
 */
package biz.alvavan.universalplayer.api

fun interface MemberTransport {
    fun execute(request: MemberRequest): MemberHttpResponse
}
