/*
 * The member backend calls that MemberSessionCoordinator makes: sign in, refresh, accesses, media
 * configuration and both forms of sign-out.
 */
package biz.alvavan.universalplayer.api

internal interface MemberApi {
    fun login(identifier: String, password: String, installId: String): MemberSession

    fun accesses(session: MemberSession): List<MemberAccess>

    fun refresh(refreshToken: String, recoveryKey: String, installId: String): MemberSession

    fun mediaConfig(session: MemberSession, accessId: Long): MediaConfigSummary

    fun logout(session: MemberSession)

    fun logoutRefresh(refreshToken: String, recoveryKey: String? = null)
}
