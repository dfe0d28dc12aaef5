/*
 * Persists the member credential, which the coordinator reads once, writes after login and
 * rotation, and clears on logout or rejection.
 */
package biz.alvavan.universalplayer.session

public interface MemberSessionStore {
    public fun read(): StoredMemberCredential?

    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    public fun write(value: StoredMemberCredential)

    public fun clear()

    public fun storageMode(): SessionStorageMode = SessionStorageMode.KEYSTORE

    public fun keyCreationReport(): KeyCreationReport? = null
}
