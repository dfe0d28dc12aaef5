/*
 * Coordinates a member's login, session restore, refresh-token rotation and logout against a
 * remote API and a persistent credential store. All mutable fields are guarded by stateLock, and
 * the network calls in this class run outside it. refreshLock serializes rotations so queued
 * callers can reuse a result that another thread already obtained. An epoch counter, bumped by
 * logout or rejection, cancels any operation that started under an older epoch. A refresh revision
 * counter lets waiting callers tell whether another rotation finished, and how.
 */
package biz.alvavan.universalplayer.session

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.api.MemberApi
import biz.alvavan.universalplayer.api.MemberSession

import java.security.SecureRandom

/**
 * Callers read epoch() first and pass it back as expectedEpoch; any mismatch along the way
 * surfaces as SessionOperationCancelled.
 */
internal class MemberSessionCoordinator(
    private val api: MemberApi,
    private val store: MemberSessionStore,
    private val installId: String,
) {
    /**
     * Guards every mutable field below and the store calls made while they change.
     */
    private val stateLock = Any()
    /**
     * Always taken before stateLock inside rotate, so only one refresh request is in flight at a
     * time.
     */
    private val refreshLock = Any()
    private val random = SecureRandom()

    /**
     * The in-memory session; null before restore or login and after detach or rejection.
     */
    private var active: MemberSession? = null
    private var credential: StoredMemberCredential? = null
    /**
     * True once the store has been read or the state reset, so loadCredential touches the store at
     * most once.
     */
    private var loaded = false
    /**
     * Incremented by detach and rejectSession; an operation whose snapshot no longer matches is
     * cancelled.
     */
    private var currentEpoch = 0L
    /**
     * Bumped on every successful rotation, recorded failure and reset. For example, a caller that
     * snapshotted 3 and later finds 4 with a failure recorded rethrows that failure instead of
     * sending another refresh.
     */
    private var refreshRevision = 0L
    private var lastRefreshFailure: Exception? = null

    fun epoch(): Long = synchronized(stateLock) { currentEpoch }

    fun activeSession(): MemberSession? = synchronized(stateLock) { active }

    fun hasCredential(): Boolean = synchronized(stateLock) { credential != null }

    fun storageMode(): SessionStorageMode = synchronized(stateLock) { store.storageMode() }

    fun keyCreationReport(): KeyCreationReport? = synchronized(stateLock) { store.keyCreationReport() }

    @Throws(SessionOperationCancelled::class, SessionStorageFailure::class)
    fun restore(expectedEpoch: Long): MemberSession? {
        val observedRevision = synchronized(stateLock) {
            requireEpoch(expectedEpoch)
            // synchronized is inline, so this return exits restore itself.
            active?.let { return it }
            loadCredential()
            if (credential == null) return null
            refreshRevision
        }
        // expected = null lets rotate return any session that becomes active while this call waits
        // on refreshLock.
        return rotate(expectedEpoch, expected = null, observedRevision = observedRevision)
    }

    @Throws(Exception::class)
    fun login(identifier: String, password: String, expectedEpoch: Long): MemberSession {
        synchronized(stateLock) {
            requireEpoch(expectedEpoch)
            loadCredential()
            // An existing session or stored credential takes precedence over a password login.
            if (active != null || credential != null) {
                throw SessionOperationCancelled()
            }
        }
        val session = try {
            api.login(identifier, password, installId)
        } catch (failure: Exception) {
            // Exceptions that are not one of the known failure types are reported as a transport
            // failure.
            throw failure.safeFailure()
        }
        try {
            synchronized(stateLock) {
                requireEpoch(expectedEpoch)
                if (active != null || credential != null) {
                    throw SessionOperationCancelled()
                }
                // credentialFor throws when the session lacks a refresh token or id, and the catch
                // below then revokes the new server session.
                writeCredential(credentialFor(session))
                active = session
                lastRefreshFailure = null
            }
            return session
        } catch (failure: Exception) {
            // Any failure after the server issued a session revokes it, so no unstored session is
            // left open.
            revokeQuietly(session)
            throw failure.safeFailure()
        }
    }

    fun accesses(session: MemberSession): List<MemberAccess> =
        authenticated(session) { current -> api.accesses(current) }

    fun mediaConfig(session: MemberSession, accessId: Long): MediaConfigSummary =
        authenticated(session) { current -> api.mediaConfig(current, accessId) }

    internal fun <T> playerState(
        session: MemberSession,
        operation: (MemberSession) -> T,
    ): T = authenticated(session, operation)

    /**
     * Called with the session generation the server rejected. If the active generation is 5, a
     * rejected 4 returns the current session, a rejected 6 cancels, and a rejected 5 rotates and
     * expects generation 6.
     */
    internal fun recoverAnalytics(expectedEpoch: Long, rejectedGeneration: Long): MemberSession? {
        val request: RequestStart
        synchronized(stateLock) {
            requireEpoch(expectedEpoch)
            val current = active ?: throw SessionOperationCancelled()
            if (current.generation < rejectedGeneration) throw SessionOperationCancelled()
            if (current.generation > rejectedGeneration) return current
            (lastRefreshFailure as? ApiFailure)
                ?.takeIf { it.isDefinitiveSessionFailure }
                ?.let { throw it }
            request = RequestStart(
                epoch = currentEpoch,
                session = current,
                revision = refreshRevision,
            )
        }
        return rotate(
            expectedEpoch = request.epoch,
            expected = request.session,
            observedRevision = request.revision,
            invalidateOnFailure = false,
        )
    }

    /**
     * Resets local state at once and returns what logoutRemote needs, so the remote call can
     * happen outside the lock.
     */
    fun detach(): LogoutWork {
        synchronized(stateLock) {
            val requestedSession = active
            // The credential is read if needed so the stored refresh token can still be revoked
            // remotely.
            if (!loaded) {
                try {
                    loadCredential()
                } catch (_: Exception) {
                    // Logout proceeds even if the stored credential cannot be read.
                }
            }
            val pending = credential
            // Bumping the epoch cancels every request that started before this logout.
            currentEpoch += 1
            active = null
            credential = null
            loaded = true
            refreshRevision += 1
            lastRefreshFailure = null
            val localClearConfirmed = try {
                store.clear()
                true
            } catch (_: Exception) {
                false
            }
            return LogoutWork(
                credential = pending,
                session = requestedSession,
                localClearConfirmed = localClearConfirmed,
            )
        }
    }

    @Throws(Exception::class)
    fun logoutRemote(work: LogoutWork) {
        try {
            when {
                work.credential != null -> api.logoutRefresh(
                    work.credential.refreshToken,
                    work.credential.pendingRecoveryKey,
                )
                work.session != null -> api.logout(work.session)
            }
        } catch (failure: Exception) {
            throw failure.safeFailure()
        }
        if (!work.localClearConfirmed) throw SessionStorageFailure()
    }

    /**
     * Runs operation with the active session. On a plain 401 it rotates once and retries, while a
     * definitive session failure wipes local state.
     */
    private fun <T> authenticated(
        requested: MemberSession,
        operation: (MemberSession) -> T,
    ): T {
        val request = synchronized(stateLock) {
            val current = active ?: throw SessionOperationCancelled()
            // A caller holding a different session is cancelled rather than acting on another
            // member's session.
            if (!current.sameSession(requested)) throw SessionOperationCancelled()
            RequestStart(currentEpoch, current, refreshRevision)
        }
        try {
            val result = operation(request.session)
            // A result obtained after a logout or rejection is discarded.
            synchronized(stateLock) { requireEpoch(request.epoch) }
            return result
        } catch (firstFailure: Exception) {
            val safe = firstFailure.safeFailure()
            if (
                safe is ApiFailure &&
                safe.isDefinitiveSessionFailure
            ) {
                // rejectSession does nothing if the epoch has already moved.
                rejectSession(request.epoch)
                throw safe
            }
            // Only a non-definitive 401 reaches the retry; every other failure propagates.
            if (safe !is ApiFailure || safe.status != 401) {
                throw safe
            }
        }
        // If another thread already rotated past this snapshot, rotate returns its session without
        // a new request.
        val refreshed = rotate(request.epoch, request.session, request.revision)
        return try {
            operation(refreshed).also {
                synchronized(stateLock) { requireEpoch(request.epoch) }
            }
        } catch (failure: Exception) {
            val safe = failure.safeFailure()
            if (safe is ApiFailure && safe.isDefinitiveSessionFailure) {
                rejectSession(request.epoch)
            }
            throw safe
        }
    }

    /**
     * Produces a fresh session from the stored refresh token under refreshLock.
     */
    private fun rotate(
        expectedEpoch: Long,
        expected: MemberSession?,
        observedRevision: Long,
        invalidateOnFailure: Boolean = true,
    ): MemberSession {
        return synchronized(refreshLock) {
            val pending = synchronized(stateLock) {
                requireEpoch(expectedEpoch)
                active?.let {
                    // A different active object means another caller already rotated; it is
                    // returned if it is the same session, and with expected null any active
                    // session is returned.
                    if (it !== expected) {
                        if (expected != null && !expected.sameSession(it)) {
                            throw SessionOperationCancelled()
                        }
                        return it
                    }
                }
                // Another rotation finished after this caller's snapshot; if it failed, its
                // failure is reused.
                if (refreshRevision > observedRevision) {
                    lastRefreshFailure?.let { failure ->
                        if (
                            invalidateOnFailure &&
                            failure is ApiFailure &&
                            failure.isDefinitiveSessionFailure
                        ) {
                            rejectSession(expectedEpoch)
                        }
                        throw failure
                    }
                }
                val stored = credential ?: throw SessionOperationCancelled()
                // The recovery key is generated once and persisted before the refresh request.
                if (stored.pendingRecoveryKey == null) {
                    // A stored key is reused as is, and a new one is generated only when none is
                    // stored.
                    stored.withRecoveryKey(recoveryKey()).also { writeCredential(it) }
                } else {
                    stored
                }
            }
            val rotated = try {
                api.refresh(
                    pending.refreshToken,
                    pending.pendingRecoveryKey ?: error("Session state changed"),
                    installId,
                )
            } catch (failure: Exception) {
                val safe = failure.safeFailure()
                finishRefreshFailure(expectedEpoch, safe, invalidateOnFailure)
                throw safe
            }
            try {
                synchronized(stateLock) {
                    requireEpoch(expectedEpoch)
                    // The refreshed session must keep the same id and advance exactly one
                    // generation, so expected generation 7 accepts only 8.
                    if (expected != null && (
                            !expected.sameSession(rotated) ||
                                rotated.generation != expected.generation + 1
                        )
                    ) {
                        throw ApiFailure.invalidResponse()
                    }
                    writeCredential(credentialFor(rotated))
                    active = rotated
                    refreshRevision += 1
                    lastRefreshFailure = null
                }
                rotated
            } catch (failure: Exception) {
                val safe = failure.safeFailure()
                // A cancellation here means the epoch moved while the request was in flight.
                if (safe is SessionOperationCancelled) {
                    // The epoch changed while the request was in flight, so the
                    // newly issued session is revoked.
                    revokeQuietly(rotated)
                } else {
                    // Record the failure for callers that observed the earlier revision.
                    finishRefreshFailure(expectedEpoch, safe, invalidateOnFailure)
                }
                throw safe
            }
        }
    }

    /**
     * A definitive failure with invalidation wipes the session. Any other failure bumps the
     * revision and is stored so queued callers rethrow it.
     */
    private fun finishRefreshFailure(
        expectedEpoch: Long,
        failure: Exception,
        invalidateOnFailure: Boolean,
    ) {
        if (
            invalidateOnFailure &&
            failure is ApiFailure &&
            failure.isDefinitiveSessionFailure
        ) {
            rejectSession(expectedEpoch)
            return
        }
        synchronized(stateLock) {
            requireEpoch(expectedEpoch)
            refreshRevision += 1
            lastRefreshFailure = failure
        }
    }

    /**
     * A no-op when the epoch has already moved, so a stale failure cannot wipe a newer login.
     * Errors from store.clear are ignored.
     */
    private fun rejectSession(expectedEpoch: Long) {
        synchronized(stateLock) {
            if (currentEpoch != expectedEpoch) return
            currentEpoch += 1
            active = null
            credential = null
            loaded = true
            refreshRevision += 1
            lastRefreshFailure = null
            try {
                store.clear()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Storage and cancellation failures pass through, and anything else becomes an unknown storage
     * failure.
     */
    private fun loadCredential() {
        if (loaded) return
        val value = try {
            store.read()
        } catch (failure: SessionStorageFailure) {
            throw failure
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (_: Exception) {
            throw SessionStorageFailure(SessionDiagnostic.STORAGE_UNKNOWN)
        }
        credential = value
        loaded = true
    }

    /**
     * The in-memory credential changes only after the store write succeeds.
     */
    private fun writeCredential(next: StoredMemberCredential) {
        try {
            store.write(next)
        } catch (failure: SessionStorageFailure) {
            throw failure
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (_: Exception) {
            throw SessionStorageFailure(SessionDiagnostic.STORAGE_UNKNOWN)
        }
        credential = next
        loaded = true
    }

    /**
     * The session id must be present even though only the refresh token is stored.
     */
    private fun credentialFor(session: MemberSession): StoredMemberCredential {
        val refreshToken = session.refreshToken ?: throw ApiFailure.invalidResponse()
        session.sessionId ?: throw ApiFailure.invalidResponse()
        return StoredMemberCredential(refreshToken)
    }

    private fun StoredMemberCredential.withRecoveryKey(
        recoveryKey: String,
    ): StoredMemberCredential = StoredMemberCredential(refreshToken, recoveryKey)

    private fun requireEpoch(expected: Long) {
        if (currentEpoch != expected) throw SessionOperationCancelled()
    }

    /**
     * Identical objects match, and otherwise both ids must be non-null and equal, so two distinct
     * sessions without ids never match.
     */
    private fun MemberSession.sameSession(other: MemberSession): Boolean = when {
        this === other -> true
        sessionId == null || other.sessionId == null -> false
        else -> sessionId == other.sessionId
    }

    /**
     * Encodes 32 random bytes as 64 lowercase hex characters.
     */
    private fun recoveryKey(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Best effort: every failure is swallowed.
     */
    private fun revokeQuietly(orphan: MemberSession) {
        try {
            val refreshToken = orphan.refreshToken
            if (refreshToken != null) {
                api.logoutRefresh(refreshToken)
            } else {
                api.logout(orphan)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Maps anything that is not one of the three known failure types to a transport failure.
     */
    private fun Exception.safeFailure(): Exception = when (this) {
        is ApiFailure, is SessionStorageFailure, is SessionOperationCancelled -> this
        else -> ApiFailure.transport()
    }

    /**
     * toString is redacted so logging this object never prints tokens.
     */
    internal class LogoutWork internal constructor(
        internal val credential: StoredMemberCredential?,
        internal val session: MemberSession?,
        val localClearConfirmed: Boolean,
    ) {
        override fun toString(): String = "LogoutWork([redacted])"
    }

    /**
     * Snapshot of epoch, session and revision taken under stateLock before a network call.
     */
    private class RequestStart(
        val epoch: Long,
        val session: MemberSession,
        val revision: Long,
    )
}
