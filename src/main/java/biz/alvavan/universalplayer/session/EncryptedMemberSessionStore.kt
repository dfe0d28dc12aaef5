/*
 * Keeps one member credential on disk as an AES-GCM encrypted blob, with a logout marker stored
 * beside it and the key held by the injected key source. read and write both check the marker
 * first. They then run key lookup, cipher set-up, the GCM final step and the codec in a fixed
 * order. Each step turns unknown exceptions into its own diagnostic and lets cancellation and
 * already-classified storage failures pass unchanged. safe wraps the read and write operations and
 * attaches the key creation report to any storage failure, and all three public operations
 * synchronize on the instance.
 */
package biz.alvavan.universalplayer.session

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import java.security.MessageDigest

internal class EncryptedMemberSessionStore(
    private val blob: MemberSessionBlob,
    private val keys: MemberSessionKeys,
    installId: String,
    backendScope: String,
    private val cipherFactory: () -> Cipher = { Cipher.getInstance("AES/GCM/NoPadding") },
) : MemberSessionStore {
    // Associated data binds each blob to this backendScope and installId, so a blob written under
    // different values fails the GCM tag check on read and surfaces as CIPHER_FINAL. The NUL
    // separators keep the two values from running together.
    private val aad = "universal-player/member-session/v1\u0000$backendScope\u0000$installId"
        .toByteArray(Charsets.UTF_8)

    override fun keyCreationReport(): KeyCreationReport? = keys.creationReport()

    // Blob layout: version byte, IV, then ciphertext with the GCM tag.
    @Synchronized
    override fun read(): StoredMemberCredential? = safe {
        val loggedOut = try {
            blob.isLoggedOut()
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (storage: SessionStorageFailure) {
            throw storage
        } catch (_: Exception) {
            throw SessionStorageFailure(SessionDiagnostic.LOGOUT_MARKER)
        }
        if (loggedOut) return@safe null
        val bytes = try {
            blob.read()
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (storage: SessionStorageFailure) {
            throw storage
        } catch (_: Exception) {
            throw SessionStorageFailure(SessionDiagnostic.BLOB_READ)
        } ?: return@safe null
        try {
            try {
                // Bounds are checked before any slicing, so the IV copy and the doFinal offset
                // below cannot run past the array.
                require(bytes.size in MIN_BLOB_BYTES..MAX_BLOB_BYTES)
                require(bytes[0].toInt() == FORMAT_VERSION)
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.BLOB_READ)
            }
            val key = try {
                keys.existing()
                    ?: throw SessionStorageFailure(SessionDiagnostic.KEY_LOOKUP)
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.KEY_LOOKUP)
            }
            // Bytes 1 to 12 hold the IV, and doFinal takes everything after them. For example, a
            // 100-byte blob gives 87 bytes of ciphertext and tag.
            val iv = bytes.copyOfRange(1, 1 + IV_BYTES)
            val cipher = try {
                cipherFactory().also {
                    it.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                    it.updateAAD(aad)
                }
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.CIPHER_INIT)
            }
            val plain = try {
                cipher.doFinal(bytes, 1 + IV_BYTES, bytes.size - 1 - IV_BYTES)
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.CIPHER_FINAL)
            }
            try {
                try {
                    MemberCredentialCodec.decode(plain)
                } catch (cancelled: SessionOperationCancelled) {
                    throw cancelled
                } catch (storage: SessionStorageFailure) {
                    throw storage
                } catch (_: Exception) {
                    throw SessionStorageFailure(SessionDiagnostic.BLOB_READ)
                }
            } finally {
                // Zeroed whether or not decoding succeeds, just as the blob bytes are in the outer
                // finally.
                plain.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    // Validates before touching storage, so a rejected credential leaves the blob, key and marker
    // unchanged.
    @Synchronized
    override fun write(value: StoredMemberCredential) {
        safe {
            MemberCredentialCodec.validate(value)
            val wasLoggedOut = try {
                blob.isLoggedOut()
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.LOGOUT_MARKER)
            }
            // Re-enters read on the same monitor, which JVM locks allow for the holding thread. An
            // existing blob that cannot be read makes write fail here, before any key is created
            // or data replaced.
            val existingCredential = if (wasLoggedOut) null else read()
            val existingKey = try {
                keys.existing()
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.KEY_LOOKUP)
            }
            val key = existingKey ?: try {
                keys.create()
            } catch (cancelled: SessionOperationCancelled) {
                throw cancelled
            } catch (storage: SessionStorageFailure) {
                throw storage
            } catch (_: Exception) {
                throw SessionStorageFailure(SessionDiagnostic.KEY_CREATE)
            }
            // A key that already exists but guards no live credential, because of a logout or a
            // missing blob, must pass verifyForFirstWrite before reuse. A freshly created key
            // skips this check.
            if (existingKey != null && (wasLoggedOut || existingCredential == null)) {
                try {
                    keys.verifyForFirstWrite(key)
                } catch (cancelled: SessionOperationCancelled) {
                    throw cancelled
                } catch (storage: SessionStorageFailure) {
                    throw storage
                } catch (_: Exception) {
                    throw SessionStorageFailure(SessionDiagnostic.KEY_CREATE)
                }
            }
            val plain = MemberCredentialCodec.encode(value)
            try {
                val cipher = try {
                    cipherFactory().also {
                        // No parameter spec is given, so the cipher supplies its own IV. The
                        // require rejects any length other than the 12 bytes that read expects.
                        it.init(Cipher.ENCRYPT_MODE, key)
                        it.updateAAD(aad)
                        require(it.iv.size == IV_BYTES)
                    }
                } catch (cancelled: SessionOperationCancelled) {
                    throw cancelled
                } catch (storage: SessionStorageFailure) {
                    throw storage
                } catch (_: Exception) {
                    throw SessionStorageFailure(SessionDiagnostic.CIPHER_INIT)
                }
                val encoded = try {
                    val iv = cipher.iv
                    val ciphertext = cipher.doFinal(plain)
                    // Matches what read parses: version byte 1, the 12-byte IV, then the
                    // ciphertext with its 16-byte tag appended by GCM.
                    byteArrayOf(FORMAT_VERSION.toByte()) + iv + ciphertext
                } catch (cancelled: SessionOperationCancelled) {
                    throw cancelled
                } catch (storage: SessionStorageFailure) {
                    throw storage
                } catch (_: Exception) {
                    throw SessionStorageFailure(SessionDiagnostic.CIPHER_FINAL)
                }
                try {
                    try {
                        blob.replace(encoded)
                    } catch (cancelled: SessionOperationCancelled) {
                        throw cancelled
                    } catch (storage: SessionStorageFailure) {
                        throw storage
                    } catch (_: Exception) {
                        throw SessionStorageFailure(SessionDiagnostic.BLOB_WRITE)
                    }
                    try {
                        // Reads the blob back and compares it with a constant-time comparison. A
                        // missing or differing copy is a BLOB_VERIFY failure.
                        val verified = blob.read()
                            ?: throw SessionStorageFailure(SessionDiagnostic.BLOB_VERIFY)
                        try {
                            if (!MessageDigest.isEqual(encoded, verified)) {
                                throw SessionStorageFailure(SessionDiagnostic.BLOB_VERIFY)
                            }
                        } finally {
                            verified.fill(0)
                        }
                    } catch (cancelled: SessionOperationCancelled) {
                        throw cancelled
                    } catch (storage: SessionStorageFailure) {
                        throw storage
                    } catch (_: Exception) {
                        throw SessionStorageFailure(SessionDiagnostic.BLOB_VERIFY)
                    }
                    try {
                        // The marker is cleared only after the new blob has been verified, so a
                        // failed write leaves a logged-out store still logged out.
                        blob.clearLogoutMarker()
                    } catch (cancelled: SessionOperationCancelled) {
                        throw cancelled
                    } catch (storage: SessionStorageFailure) {
                        throw storage
                    } catch (_: Exception) {
                        throw SessionStorageFailure(SessionDiagnostic.LOGOUT_MARKER)
                    }
                } finally {
                    encoded.fill(0)
                }
            } finally {
                plain.fill(0)
            }
        }
    }

    // Runs all three steps even when earlier ones fail, and throws only if the blob remained and
    // either the marker or the key deletion also failed. For example, a failed marker with key and
    // blob deleted succeeds. A written marker with both deletions failed throws.
    @Synchronized
    override fun clear() {
        // The marker counts as written only if reading it back reports logged out.
        val markerWritten = attempt { blob.markLoggedOut(); check(blob.isLoggedOut()) }
        val keysDeleted = attempt { keys.delete() }
        val blobDeleted = attempt { blob.delete() }
        if (!markerWritten && !blobDeleted || !keysDeleted && !blobDeleted) {
            throw SessionStorageFailure()
        }
    }

    // The inner layer turns unknown exceptions into STORAGE_UNKNOWN and rethrows cancellation as
    // is. The outer layer adds the current key creation report to any storage failure lacking one
    // and keeps its diagnostic.
    private fun <T> safe(block: () -> T): T = try {
        try {
            block()
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (storage: SessionStorageFailure) {
            throw storage
        } catch (_: Exception) {
            throw SessionStorageFailure(SessionDiagnostic.STORAGE_UNKNOWN)
        }
    } catch (failure: SessionStorageFailure) {
        throw if (failure.keyReport != null) failure
        else SessionStorageFailure(failure.diagnostic, keyReport = keys.creationReport())
    }

    // Swallows any Exception and reports the outcome as a boolean, so clear can weigh the three
    // results together.
    private fun attempt(block: () -> Unit): Boolean = try {
        block(); true
    } catch (_: Exception) {
        false
    }

    private companion object {
        const val FORMAT_VERSION = 1
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        /**
         * The 16 is the tag length from TAG_BITS, so the minimum is 29 bytes: version, IV and tag
         * with no ciphertext, which decrypts to empty plaintext.
         */
        const val MIN_BLOB_BYTES = 1 + IV_BYTES + 16
        const val MAX_BLOB_BYTES = 4096
    }
}
