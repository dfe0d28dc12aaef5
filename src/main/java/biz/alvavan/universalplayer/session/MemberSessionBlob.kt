/*
 * Byte storage for the encoded session, with a separate logged-out marker.
 */
package biz.alvavan.universalplayer.session

interface MemberSessionBlob {
    fun read(): ByteArray?
    fun replace(value: ByteArray)
    fun delete()
    fun isLoggedOut(): Boolean

    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    fun markLoggedOut()

    fun clearLogoutMarker()
}
