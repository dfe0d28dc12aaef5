/*
 * Keeps one member credential in a single blob. The blob holds a magic int, a 32-byte binding
 * digest of backend scope and install id, the encoded credential, and a trailing SHA-256 of
 * everything before it. read() returns null while the logout marker is set, and otherwise checks
 * the digest, magic and binding before decoding. write() replaces the blob, reads it back to
 * verify it, and only then clears the marker. clear() sets the marker before deleting. Each method
 * is synchronized, and buffers holding credential bytes are zero-filled after use.
 */
package biz.alvavan.universalplayer.session

import java.nio.ByteBuffer
import java.security.MessageDigest

internal class PrivateMemberSessionStore(private val blob: MemberSessionBlob, installId: String, backendScope: String) : MemberSessionStore {
    /**
     * SHA-256 yields 32 bytes, matching the ByteArray(32) read in decode. A blob written under
     * another backend scope or install id therefore fails the binding check.
     */
    private val binding = digest("vydeo/private-session/v1\u0000$backendScope\u0000$installId".toByteArray())

    override fun storageMode() = SessionStorageMode.PRIVATE_STORAGE

    @Synchronized override fun read(): StoredMemberCredential? {
        if (sessionStorageStep(SessionDiagnostic.LOGOUT_MARKER) { blob.isLoggedOut() }) return null
        // The finally zeroes the raw blob even when decode throws. Decode errors surface as
        // BLOB_READ.
        return sessionStorageStep(SessionDiagnostic.BLOB_READ) { blob.read() }?.let { encoded ->
            try {
                sessionStorageStep(SessionDiagnostic.BLOB_READ) { decode(encoded) }
            } finally {
                encoded.fill(0)
            }
        }
    }

    @Synchronized override fun write(value: StoredMemberCredential) {
        sessionStorageStep(SessionDiagnostic.STORAGE_UNKNOWN) {
            MemberCredentialCodec.validate(value)
            // If an existing blob fails to decode, read() throws a BLOB_READ failure. That failure
            // passes through the outer step unchanged and aborts the write before anything is
            // replaced.
            if (!sessionStorageStep(SessionDiagnostic.LOGOUT_MARKER) { blob.isLoggedOut() }) read()
            val encoded = MemberCredentialCodec.encode(value)
            // Size is 4 bytes of magic plus 32 bytes of binding plus the encoded credential. The
            // 32-byte digest is appended after this.
            val body = ByteBuffer.allocate(binding.size + 4 + encoded.size)
                .putInt(MAGIC).put(binding).put(encoded).array()
            encoded.fill(0)
            val payload = body + digest(body)
            body.fill(0)
            try {
                sessionStorageStep(SessionDiagnostic.BLOB_WRITE) { blob.replace(payload) }
                sessionStorageStep(SessionDiagnostic.BLOB_VERIFY) {
                    // A missing blob right after replace() counts as a verification failure.
                    val verified = blob.read() ?: throw SessionStorageFailure(SessionDiagnostic.BLOB_VERIFY)
                    try {
                        // The stored bytes must match the payload exactly. They must also decode
                        // back to the same refresh token and pending recovery key.
                        check(MessageDigest.isEqual(payload, verified))
                        val decoded = decode(verified)
                        check(decoded.refreshToken == value.refreshToken && decoded.pendingRecoveryKey == value.pendingRecoveryKey)
                    } finally {
                        verified.fill(0)
                    }
                }
                // The logout marker is cleared only after the new blob has been written and verified.
                sessionStorageStep(SessionDiagnostic.LOGOUT_MARKER) { blob.clearLogoutMarker() }
            } finally {
                payload.fill(0)
            }
        }
    }

    @Synchronized override fun clear() {
        try {
            blob.markLoggedOut()
            check(blob.isLoggedOut())
        } catch (e: Exception) {
            // A failed marker does not stop the deletion below.
        }
        // A set logout marker makes read() ignore the blob even if deletion fails.
        sessionStorageStep(SessionDiagnostic.BLOB_WRITE) { blob.delete() }
    }

    private fun decode(encoded: ByteArray): StoredMemberCredential {
        // 69 is 4 bytes of magic, 32 of binding, 32 of digest, and at least one byte of encoded
        // credential.
        require(encoded.size in 69..4096)
        val body = encoded.copyOfRange(0, encoded.size - 32)
        val storedDigest = encoded.copyOfRange(encoded.size - 32, encoded.size)
        try {
            // The digest is checked before magic and binding, so any corrupted byte fails here
            // first.
            check(MessageDigest.isEqual(digest(body), storedDigest))
            ByteBuffer.wrap(body).also { input ->
                check(input.int == MAGIC)
                val actualBinding = ByteArray(32).also { input.get(it) }
                check(MessageDigest.isEqual(binding, actualBinding))
                val plaintext = ByteArray(input.remaining()).also { input.get(it) }
                // This return exits decode from inside the also block. The plaintext copy is
                // zeroed whether or not the codec throws.
                return try { MemberCredentialCodec.decode(plaintext) } finally { plaintext.fill(0) }
            }
        } finally {
            body.fill(0)
            storedDigest.fill(0)
        }
    }

    private fun digest(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)

    private companion object { const val MAGIC = 0x56505331 }
}
