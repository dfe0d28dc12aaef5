/*
 * Declares the account backend calls used by the player: registration, the account-state and
 * verification steps, and support messaging. Implementations must supply registration and
 * messaging. accountState, resendVerification and nextStep default to throwing AccountFailure with
 * UNAVAILABLE, so an implementation that skips them reports unavailability.
 */
package biz.alvavan.universalplayer.api

internal interface AccountApi {
    fun register(loginId: String, email: String, password: String, language: String): RegistrationResult
    @Throws(AccountFailure::class)
    fun accountState(session: MemberSession): MemberAccountState = throw AccountFailure(AccountError.UNAVAILABLE)
    @Throws(AccountFailure::class)
    fun resendVerification(session: MemberSession): Unit = throw AccountFailure(AccountError.UNAVAILABLE)
    @Throws(AccountFailure::class)
    fun nextStep(email: String, installationId: String, appPackage: String): Boolean =
        throw AccountFailure(AccountError.UNAVAILABLE)
    fun send(session: MemberSession, text: String): SupportReceipt
    fun messages(session: MemberSession, before: Long? = null, after: Long? = null): SupportPage
    fun read(session: MemberSession, lastSeenId: Long): Int
    fun support(session: MemberSession): SupportSummary
}
