/*
 * Holds a refresh token and an optional pending recovery key, and hides both from toString.
 */
package biz.alvavan.universalplayer.session

class StoredMemberCredential(
    internal val refreshToken: String,
    internal val pendingRecoveryKey: String? = null
) {
    override fun toString(): String = "StoredMemberCredential([redacted])"
}
