/*
 * Converts a stored member credential to bytes and back with Java data streams. Fields are written
 * in a fixed order: an int version, the refresh token, a presence flag and the optional recovery
 * key. Decoding reads them back in that order and checks the formats.
 */
package biz.alvavan.universalplayer.session

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object MemberCredentialCodec {
    // Layout: version, refresh token, presence flag, optional pending recovery key.
    fun encode(value: StoredMemberCredential): ByteArray {
        return ByteArrayOutputStream().use { bytes ->
            validate(value)
            DataOutputStream(bytes).use { output ->
                output.writeInt(version)
                output.writeUTF(value.refreshToken)
                output.writeBoolean(value.pendingRecoveryKey != null)
                value.pendingRecoveryKey?.let(output::writeUTF)
            }
            bytes.toByteArray()
        }
    }

    fun decode(value: ByteArray): StoredMemberCredential {
        DataInputStream(ByteArrayInputStream(value)).use { input ->
            require(input.readInt() == version)
            val refreshToken = input.readUTF()
            val pendingRecoveryKey = if (input.readBoolean()) input.readUTF() else null
            // Leftover bytes after the last field mean a different layout, so decoding rejects
            // them.
            require(input.available() == 0)
            val credential = StoredMemberCredential(
                refreshToken = refreshToken,
                pendingRecoveryKey = pendingRecoveryKey,
            )
            validate(credential)
            return credential
        }
    }

    fun validate(value: StoredMemberCredential) {
        // A valid token is 68 chars, so encoding takes 4+70+1 = 75 bytes, or 141 with a key, since
        // writeUTF adds a 2-byte length.
        require(value.refreshToken.matches(Regex("mr1_[a-f0-9]{64}")))
        value.pendingRecoveryKey?.let { key ->
            require(key.matches(Regex("[a-f0-9]{64}")))
        }
    }

    private const val version = 1
}
