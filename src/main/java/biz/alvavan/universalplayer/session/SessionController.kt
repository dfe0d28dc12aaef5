/*
 * Runs the member sign-in lifecycle: it restores or creates a session, loads the member's
 * accesses, fetches a media configuration for a chosen access, and signs out. It publishes each
 * change as an immutable UiState to observers. Blocking coordinator calls run on the worker
 * executor. Their results are applied on the main executor, under a shared lock, only if the
 * generation counter has not moved since the action started, so stale results are silently
 * dropped. accountRequest and playerStateRequest let other code run work against the active
 * session. They cancel that work if the signed-in principal, epoch or access changes while it
 * runs.
 */
package biz.alvavan.universalplayer.session

import biz.alvavan.universalplayer.api.ApiFailure
import biz.alvavan.universalplayer.api.MediaConfigSummary
import biz.alvavan.universalplayer.api.MemberAccess
import biz.alvavan.universalplayer.api.MemberSession
import java.util.Collections
import java.util.concurrent.Executor

/**
 * The worker executor carries every blocking coordinator call. The main executor applies results
 * and delivers every observer callback. diagnosticsEnabled decides whether failures and successful
 * sign-ins carry diagnostic and storage details in the state.
 */
internal class SessionController(
    private val authentication: MemberSessionCoordinator,
    private val worker: Executor,
    private val main: Executor,
    private val diagnosticsEnabled: Boolean = false,
) {
    /**
     * LOADING is set only by reloadAccesses. FAILED comes from a failed initial access load or a
     * failed reload.
     */
    enum class AccessLoad { IDLE, LOADING, SUCCESS, FAILED }

    /**
     * The accessLoad default is computed from the loggedIn argument at construction:
     * UiState(loggedIn = true) starts as SUCCESS, and UiState() starts as IDLE.
     */
    data class UiState(
        val loggedIn: Boolean = false,
        val busy: Boolean = false,
        val accesses: List<MemberAccess> = emptyList(),
        val selectedAccess: MemberAccess? = null,
        val media: MediaConfigSummary? = null,
        val status: String = "Sign in to validate the MEMBER pipeline.",
        val restoringSession: Boolean = false,
        val accessRefreshFailed: Boolean = false,
        val accessLoad: AccessLoad = if (loggedIn) AccessLoad.SUCCESS else AccessLoad.IDLE,
        val sessionDiagnostic: SessionDiagnostic? = null,
        val keyCreationReport: KeyCreationReport? = null,
        val storageMode: SessionStorageMode? = null,
        val privateStorageDiagnostic: SessionDiagnostic? = null,
    )

    /**
     * Callbacks always arrive on the main executor and outside the lock.
     */
    fun interface Observer {
        fun onStateChanged(state: UiState)
    }

    /**
     * Guards observers, session, current, restoreStarted and generation; every read or write of
     * these goes through it.
     */
    private val lock = Any()
    private val observers = linkedSetOf<Observer>()
    /**
     * Set only when the initial access load is applied on the main executor, and cleared by logout
     * or an authentication rejection. Login, reload, select and back are all gated on it.
     */
    private var session: MemberSession? = null
    /**
     * Starts busy and restoring, so login is refused until restoreSession has produced a
     * signed-out or failed state.
     */
    private var current = UiState(busy = true, status = "Connecting…", restoringSession = true)
    val state: UiState get() = synchronized(lock) { current }
    /**
     * Together with busy, this stops a second restore while one is still in flight, but still
     * allows a retry after a failed restore.
     */
    private var restoreStarted = false

    // Bumped by every operation; results carrying an older value are dropped.
    private var generation = 0L

    /** Device id of the active session while logged in, otherwise null. */
    fun playerStatePrincipal(): String? = synchronized(lock) {
        // loggedIn is read under the lock before asking the coordinator, so a signed-out state
        // always yields null even if the coordinator still holds a session.
        if (!current.loggedIn) {
            null
        } else {
            authentication.activeSession()?.deviceId
        }
    }

    /** Current account epoch of the coordinator. */
    fun accountEpoch(): Long = authentication.epoch()

    internal fun analyticsSessionSnapshot(): MemberSession? = authentication.activeSession()

    /**
     * The precondition is checked under the lock, but recovery itself runs outside it. A logout or
     * epoch change after the check is therefore not seen here.
     */
    internal fun recoverAnalyticsSession(expectedEpoch: Long, rejectedGeneration: Long) {
        synchronized(lock) {
            if (!current.loggedIn || authentication.epoch() != expectedEpoch)
                throw SessionOperationCancelled()
        }
        authentication.recoverAnalytics(expectedEpoch, rejectedGeneration)
    }

    /**
     * expectedEpoch defaults to the epoch at call time. The principal and epoch are checked both
     * before and after the operation, and a change in between turns the finished result into
     * SessionOperationCancelled.
     */
    fun <T> accountRequest(
        principal: String,
        expectedEpoch: Long = accountEpoch(),
        operation: (MemberSession) -> T,
    ): T {
        val ticket: Pair<Long, MemberSession>
        synchronized(lock) {
            // Capture the active session before the request; the same principal
            // and epoch are checked again before the result is returned.
            val active = authentication.activeSession() ?: throw SessionOperationCancelled()
            if (
                !current.loggedIn ||
                active.deviceId != principal ||
                authentication.epoch() != expectedEpoch
            ) {
                throw SessionOperationCancelled()
            }
            ticket = generation to active
        }
        // The operation runs outside the lock, so a slow request never blocks state updates or
        // observer delivery.
        return try {
            val result = authentication.playerState(ticket.second, operation)
            synchronized(lock) {
                if (
                    !current.loggedIn ||
                    authentication.activeSession()?.deviceId != principal ||
                    authentication.epoch() != expectedEpoch
                ) {
                    throw SessionOperationCancelled()
                }
            }
            result
        } catch (error: Exception) {
            // The failure is applied with the generation captured before the request. If a newer
            // action has started since, the UI is left alone, but the exception is still rethrown
            // to the caller.
            if (error.isAuthenticationRejected()) completeFailure(ticket.first, error)
            throw error
        }
    }

    /**
     * This variant checks no epoch. Instead it requires the access to still be in the current list
     * with availability "available", both before and after the operation. A reload or sign-out
     * that removes the access cancels the result.
     */
    fun <T> playerStateRequest(
        principal: String,
        accessId: Long,
        operation: (MemberSession) -> T,
    ): T {
        val ticket: Pair<Long, MemberSession>
        synchronized(lock) {
            val active = authentication.activeSession() ?: throw SessionOperationCancelled()
            val stillAvailable = current.loggedIn &&
                active.deviceId == principal &&
                current.accesses.any {
                    it.accessId == accessId && it.availability == "available"
                }
            if (!stillAvailable) throw SessionOperationCancelled()
            ticket = generation to active
        }
        return try {
            val result = authentication.playerState(ticket.second, operation)
            synchronized(lock) {
                val stillAvailable = current.loggedIn &&
                    authentication.activeSession()?.deviceId == principal &&
                    current.accesses.any {
                        it.accessId == accessId && it.availability == "available"
                    }
                if (!stillAvailable) throw SessionOperationCancelled()
            }
            result
        } catch (error: Exception) {
            if (error.isAuthenticationRejected()) completeFailure(ticket.first, error)
            throw error
        }
    }

    /**
     * The initial snapshot is delivered later on the main executor, and skipped if the observer
     * was removed first. If a notification is already queued, the observer may receive the same
     * state twice.
     */
    fun observe(observer: Observer) {
        synchronized(lock) { observers += observer }
        main.execute {
            val snapshot = synchronized(lock) {
                if (observers.contains(observer)) current else null
            }
            snapshot?.let(observer::onStateChanged)
        }
    }

    fun removeObserver(observer: Observer) = synchronized(lock) { observers -= observer }

    /**
     * Returns false when not in a restoring state, or when a started restore is still busy. After
     * a non-rejection failure the state is restoring but not busy, so a retry is accepted. The
     * bump drops any earlier in-flight result.
     */
    fun restoreSession(): Boolean {
        val ticket = synchronized(lock) {
            if (!current.restoringSession || (restoreStarted && current.busy)) return false
            restoreStarted = true
            generation += 1
            current = UiState(busy = true, status = "Connecting…", restoringSession = true)
            generation to authentication.epoch()
        }
        notifyObservers()
        worker.execute {
            // A logout or other action started between scheduling and running skips the blocking
            // restore entirely.
            if (!isCurrent(ticket.first)) return@execute
            val restored = try {
                authentication.restore(ticket.second)
            } catch (error: Exception) {
                complete(ticket.first) {
                    if (error.isAuthenticationRejected()) {
                        UiState(status = SESSION_ENDED)
                    } else {
                        UiState(
                            restoringSession = true,
                            status = "Connection unavailable. Please retry.",
                            sessionDiagnostic = diagnostic(error),
                            keyCreationReport = keyReport(error),
                            privateStorageDiagnostic = privateDiagnostic(error),
                        )
                    }
                }
                return@execute
            }
            // A null result means nothing could be restored. The plain signed-out state clears
            // restoringSession, which is what lets login proceed.
            if (restored == null) {
                complete(ticket.first) { UiState() }
            } else {
                loadInitialAccesses(ticket.first, restored)
            }
        }
        return true
    }

    /**
     * Refused while busy, while restoring, or while a session exists. A blank identifier or empty
     * password only sets a prompt and does not bump generation. The identifier is trimmed; the
     * password is passed unchanged.
     */
    fun login(identifier: String, password: String): Boolean {
        val ticket = synchronized(lock) {
            if (current.busy || current.restoringSession || session != null) return false
            if (identifier.isBlank() || password.isEmpty()) {
                current = UiState(status = "Enter your Login ID / Email and password.")
                notifyObservers()
                return false
            }
            generation += 1
            current = UiState(busy = true, status = "Signing in and loading accesses…")
            generation to authentication.epoch()
        }
        notifyObservers()
        worker.execute {
            if (!isCurrent(ticket.first)) return@execute
            val created = try {
                authentication.login(identifier.trim(), password, ticket.second)
            } catch (error: Exception) {
                complete(ticket.first) {
                    UiState(
                        status = error.safeError(login = true),
                        sessionDiagnostic = diagnostic(error),
                        keyCreationReport = keyReport(error),
                        privateStorageDiagnostic = privateDiagnostic(error),
                    )
                }
                return@execute
            }
            loadInitialAccesses(ticket.first, created)
        }
        return true
    }

    /**
     * Called on the worker thread. The access fetch runs here, and the outcome is applied on the
     * main executor. A failed fetch that is not a rejection still signs the member in, with
     * accessLoad FAILED and accessRefreshFailed set, so reloadAccesses can retry.
     */
    private fun loadInitialAccesses(ticket: Long, created: MemberSession) {
        if (!isCurrent(ticket)) return
        val loaded = try {
            authentication.accesses(created) to null
        } catch (error: Exception) {
            emptyList<MemberAccess>() to error
        }
        main.execute {
            var changed = false
            synchronized(lock) {
                // Leaving the block early keeps changed false, so a stale result notifies no one.
                if (ticket != generation) return@synchronized
                val (accesses, failure) = loaded
                if (failure?.isAuthenticationRejected() == true) {
                    session = null
                    current = UiState(status = SESSION_ENDED)
                } else {
                    // The coordinator's current session is preferred over the one returned by
                    // login or restore, which is used only when the coordinator reports none.
                    session = authentication.activeSession() ?: created
                    current = if (failure != null) {
                        UiState(
                            loggedIn = true,
                            accessRefreshFailed = true,
                            status = failure.safeError(),
                            accessLoad = AccessLoad.FAILED,
                        )
                    } else {
                        loadedAccessesState(accesses)
                    }
                    // Diagnostics are attached only on the success or non-rejection path; a
                    // rejection yields a bare signed-out state.
                    if (diagnosticsEnabled) {
                        current = current.copy(
                            sessionDiagnostic = SessionDiagnostic.SESSION_OK,
                            keyCreationReport = authentication.keyCreationReport(),
                            storageMode = authentication.storageMode(),
                        )
                    }
                }
                changed = true
            }
            if (changed) notifyObservers()
        }
    }

    /**
     * Requires a session and no busy action. Selection and media are cleared up front, so the
     * access list and any media shown stay consistent.
     */
    fun reloadAccesses(): Boolean {
        val ticket = synchronized(lock) {
            val active = session ?: return false
            if (current.busy) return false
            generation += 1
            current = current.copy(
                busy = true,
                selectedAccess = null,
                media = null,
                status = "Loading accesses…",
                accessRefreshFailed = false,
                accessLoad = AccessLoad.LOADING,
            )
            generation to active
        }
        notifyObservers()
        worker.execute {
            if (!isCurrent(ticket.first)) return@execute
            try {
                val accesses = authentication.accesses(ticket.second)
                main.execute {
                    val changed = synchronized(lock) {
                        // A newer action, for example backToAccesses or logout, makes this result
                        // stale, and it is discarded.
                        if (ticket.first != generation) false else {
                            current = loadedAccessesState(accesses)
                            true
                        }
                    }
                    if (changed) notifyObservers()
                }
            } catch (error: Exception) {
                // Failures are flagged as refresh failures, so the status becomes the retry
                // message and accessLoad becomes FAILED.
                completeFailure(ticket.first, error, refreshingAccesses = true)
            }
        }
        return true
    }

    /**
     * singleOrNull treats duplicate ids as no match, and ids of zero or less are rejected. An
     * invalid choice only resets selection and status, without bumping generation. Availability is
     * not checked at this point.
     */
    fun selectAccess(accessId: Long): Boolean {
        val ticket = synchronized(lock) {
            val active = session ?: return false
            if (current.busy) return false
            val match = current.accesses.singleOrNull { it.accessId == accessId }
            if (accessId <= 0 || match == null) {
                current = current.copy(
                    selectedAccess = null,
                    media = null,
                    status = "Select an access from the current list.",
                )
                notifyObservers()
                return false
            }
            generation += 1
            current = current.copy(
                busy = true,
                selectedAccess = match,
                media = null,
                status = "Loading media configuration…",
                accessRefreshFailed = false,
            )
            Triple(generation, active, accessId)
        }
        notifyObservers()
        loadMedia(ticket.first, ticket.second, ticket.third)
        return true
    }

    /**
     * Both outcomes clear busy. A response for a different accessId than requested, for example 7
     * when 5 was asked for, is shown as invalid, and no media is kept.
     */
    private fun loadMedia(ticket: Long, active: MemberSession, accessId: Long) {
        worker.execute {
            if (!isCurrent(ticket)) return@execute
            try {
                val media = authentication.mediaConfig(active, accessId)
                complete(ticket) {
                    if (media.accessId != accessId) {
                        it.copy(busy = false, media = null, status = "The media configuration response was invalid.")
                    } else {
                        it.copy(busy = false, media = media, status = "PIPELINE: PASS")
                    }
                }
            } catch (error: Exception) {
                completeFailure(ticket, error)
            }
        }
    }

    /**
     * Bumping generation drops a media load that is still in flight. For example, selecting an
     * access and going back before its configuration arrives leaves the list view unchanged when
     * the result lands.
     */
    fun backToAccesses(): Boolean {
        synchronized(lock) {
            if (session == null || current.selectedAccess == null) return false
            generation += 1
            current = current.copy(
                busy = false,
                selectedAccess = null,
                media = null,
                status = accessesStatus(current.accesses),
            )
        }
        notifyObservers(); return true
    }

    /**
     * Returns false only when already fully idle and signed out. Otherwise it also cancels any
     * restore, login or load in flight. detach runs under the lock; a null removal shows "Signed
     * out." and skips the remote call.
     */
    fun logout(): Boolean {
        val removal = synchronized(lock) {
            if (session == null && !current.busy && !current.loggedIn && !current.restoringSession) return false
            generation += 1
            session = null
            val capturedRemoval = authentication.detach()
            current = UiState(
                status = if (capturedRemoval?.localClearConfirmed == false) {
                    LOCAL_CLEAR_UNCONFIRMED
                } else "Signed out.",
            )
            generation to capturedRemoval
        }
        notifyObservers()
        removal.second?.let { activeRemoval ->
            worker.execute {
                val serverLogoutAccepted = try {
                    authentication.logoutRemote(activeRemoval)
                    true
                } catch (error: Exception) { false }
                // The final status uses the logout's own generation. If a new login starts first,
                // the bump makes this update a no-op.
                complete(removal.first) {
                    UiState(
                        status = if (!activeRemoval.localClearConfirmed) {
                            LOCAL_CLEAR_UNCONFIRMED
                        } else {
                            if (serverLogoutAccepted) "Signed out." else
                                "Signed out on this device. Server logout could not be confirmed."
                        },
                    )
                }
            }
        }
        return true
    }

    /**
     * A rejection clears the session and resets to the signed-out state. Any other failure keeps
     * the access list, clears busy and media, and sets the status. Both run inside complete's
     * update, under the lock on the main executor.
     */
    private fun completeFailure(ticket: Long, failure: Exception, refreshingAccesses: Boolean = false) {
        complete(ticket) {
            when {
                failure.isAuthenticationRejected() -> {
                    session = null
                    UiState(status = SESSION_ENDED)
                }
                else -> {
                    it.copy(
                        busy = false,
                        media = null,
                        status = when {
                            refreshingAccesses -> "Access refresh failed. Please retry."
                            else -> failure.safeError()
                        },
                        accessRefreshFailed = refreshingAccesses,
                        accessLoad = when {
                            refreshingAccesses -> AccessLoad.FAILED
                            else -> it.accessLoad
                        },
                    )
                }
            }
        }
    }

    // Applies the update on the main executor only if no newer operation has started.
    private fun complete(ticket: Long, update: (UiState) -> UiState) {
        main.execute {
            val changed = synchronized(lock) {
                // The update runs while holding the lock, so it must stay short and must not
                // notify observers itself.
                if (ticket != generation) false else { current = update(current); true }
            }
            if (changed) notifyObservers()
        }
    }

    /**
     * The snapshot is taken when the task runs, not when it is scheduled, so several queued
     * notifications can deliver the same latest state. Each target is rechecked before delivery,
     * so an observer removed mid-dispatch is skipped.
     */
    private fun notifyObservers() {
        main.execute {
            val (snapshot, targets) = synchronized(lock) { current to observers.toList() }
            targets.forEach { if (synchronized(lock) { observers.contains(it) }) it.onStateChanged(snapshot) }
        }
    }

    private fun isCurrent(ticket: Long): Boolean = synchronized(lock) { ticket == generation }
    /**
     * The list is copied before wrapping, so later changes to the caller's list cannot alter a
     * published state.
     */
    private fun immutableAccesses(accesses: List<MemberAccess>): List<MemberAccess> =
        Collections.unmodifiableList(accesses.toList())
    private fun loadedAccessesState(accesses: List<MemberAccess>): UiState {
        val stable = immutableAccesses(accesses)
        return UiState(
            loggedIn = true,
            accesses = stable,
            status = accessesStatus(stable),
            accessLoad = AccessLoad.SUCCESS,
        )
    }
    private fun accessesStatus(accesses: List<MemberAccess>): String =
        if (accesses.isEmpty()) "No available accesses were returned." else "Select an access."

    /**
     * Counts as rejection only when the coordinator no longer holds a credential. For example, a
     * 401 while a credential remains is not a rejection; it surfaces through safeError as
     * "Connection unavailable. Please retry."
     */
    private fun Exception.isAuthenticationRejected(): Boolean =
        this is ApiFailure && !authentication.hasCredential() &&
            (status == 401 || isDefinitiveSessionFailure)

    /**
     * Anything that is not an ApiFailure, or has an unlisted status, gets the generic message.
     * Only the login path reports 401 as bad credentials.
     */
    private fun Exception.safeError(login: Boolean = false): String = when ((this as? ApiFailure)?.status) {
        401 -> if (login) "Sign-in failed. Check your ID/email and password." else "Connection unavailable. Please retry."
        403 -> "This request is not authorized."
        404 -> "The selected access is unavailable."
        409 -> "Media configuration could not be resolved."
        429 -> "Too many requests. Please wait before trying again."
        503 -> "Service temporarily unavailable. Please try again."
        else -> "The request failed. Please try again."
    }

    /**
     * Returns null when diagnostics are disabled, so failure states never carry a diagnostic.
     */
    private fun diagnostic(error: Exception): SessionDiagnostic? =
        if (diagnosticsEnabled) SessionDiagnostic.from(error) else null

    /**
     * Only SessionStorageFailure carries a key report, and even then it is kept only when
     * diagnostics are enabled.
     */
    private fun keyReport(error: Exception): KeyCreationReport? =
        (error as? SessionStorageFailure)?.keyReport?.takeIf { diagnosticsEnabled }

    /**
     * Follows the same rule as keyReport, for the private-storage diagnostic.
     */
    private fun privateDiagnostic(error: Exception): SessionDiagnostic? =
        (error as? SessionStorageFailure)?.privateDiagnostic?.takeIf { diagnosticsEnabled }

    private companion object {
        /**
         * Used both right after detach and after the remote call, whenever the local clear was not
         * confirmed.
         */
        const val LOCAL_CLEAR_UNCONFIRMED =
            "Signed out. Local session removal could not be confirmed."
        const val SESSION_ENDED =
            "Session expired or revoked. Please sign in again."
    }
}
