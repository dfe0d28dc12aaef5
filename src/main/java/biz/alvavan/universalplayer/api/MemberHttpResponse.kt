/*
 * The status code and decoded body of one member API response.
 */
package biz.alvavan.universalplayer.api

class MemberHttpResponse(val statusCode: Int, val body: String)
