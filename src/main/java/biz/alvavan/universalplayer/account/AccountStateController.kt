/*
 * Tracks the signed-in member's account status, chiefly whether email verification is required,
 * and runs the account fetch and the verification resend. Both requests run on the worker
 * executor, and their results are applied on the main executor. A session observer resets
 * everything and forces a fetch whenever the principal or account epoch changes. Each request
 * captures the owner, the epoch and a generation counter, so a reply that arrives after things
 * have moved on is dropped. Callers read state, register observers that are called after every
 * change, and call setForeground to drive throttled refreshes.
 */
package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.api.AccountApi
import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.api.AccountFailure
import biz.alvavan.universalplayer.api.MemberAccountState
import biz.alvavan.universalplayer.api.MemberSession
import biz.alvavan.universalplayer.session.SessionController
import java.util.concurrent.Executor

/**
 * By default nowMillis derives milliseconds from the monotonic nanoTime clock, so the refresh
 * throttle is not affected by wall-clock changes.
 */
internal class AccountStateController(
    private val session: SessionController,
    private val api: AccountApi,
    private val worker: Executor,
    private val main: Executor,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // A null emailVerificationRequired means no fetch has succeeded since the last reset, and
    // resendOutcome is kept only while verification is still required.
    data class State(
        val emailVerificationRequired: Boolean? = null,
        val loading: Boolean = false,
        val error: AccountError? = null,
        val resending: Boolean = false,
        val resendOutcome: ResendOutcome? = null,
    )

    enum class ResendOutcome { ACCEPTED, RATE_LIMITED, UNAVAILABLE }

    private val observers = linkedSetOf<() -> Unit>()
    private var foreground = false
    private var principal: String? = null
    private var epoch = -1L
    // Every refresh and every owner change bumps generation, and a refresh reply is applied only
    // if its generation is still the latest.
    private var generation = 0L
    // Only an owner or epoch change bumps ownershipGeneration, so a resend reply survives a
    // refresh started in the meantime but not a switch of member.
    private var ownershipGeneration = 0L
    private var lastAttempt: Long? = null
    // Records whether the previous snapshot was a logged-in access load still in progress.
    private var accessLoading = false
    private val memberObserver = SessionController.Observer { snapshot ->
        val nextPrincipal = session.playerStatePrincipal()
        val nextEpoch = session.accountEpoch()
        // True on the first snapshot after such a load ends, for example LOADING followed by any
        // other value, which triggers a forced refresh for the same member.
        val accessSettled = accessLoading &&
            snapshot.accessLoad != SessionController.AccessLoad.LOADING
        accessLoading = snapshot.loggedIn &&
            snapshot.accessLoad == SessionController.AccessLoad.LOADING
        // Bumping both counters invalidates every in-flight reply, and clearing lastAttempt lets
        // the next refresh run at once. State returns to its defaults before observers are told.
        if (nextPrincipal != principal || nextEpoch != epoch) {
            generation += 1
            ownershipGeneration += 1
            principal = nextPrincipal
            epoch = nextEpoch
            lastAttempt = null
            state = State()
            notifyChanged()
            if (nextPrincipal != null) refresh(true)
        } else if (nextPrincipal != null && accessSettled) refresh(true)
    }

    var state = State(); private set
    // Registration comes after state is declared, so an observer invoked during registration
    // already finds state initialized.
    init { session.observe(memberObserver) }

    fun observe(observer: () -> Unit) { observers += observer }
    fun removeObserver(observer: () -> Unit) { observers -= observer }
    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        if (value) refresh()
    }

    // Returns true only when a request was started. It returns false when there is no member, a
    // fetch is already loading, the session has moved on, or the throttle applies.
    fun refresh(force: Boolean = false): Boolean {
        val owner = principal ?: return false
        if (state.loading || owner != session.playerStatePrincipal() || epoch != session.accountEpoch()) {
            return false
        }
        val now = nowMillis()
        if (!force) {
            val last = lastAttempt
            // For example, with last at 10_000 and now at 40_000, the gap of 30_000 is under
            // 60_000, so the call is skipped. A negative gap is outside the range and proceeds.
            if (last != null && now - last in 0 until FOREGROUND_REFRESH_MILLIS) return false
        }
        lastAttempt = now
        val owningEpoch = epoch
        val requestGeneration = ++generation
        state = state.copy(loading = true, error = null)
        notifyChanged()
        worker.execute {
            // runCatching also captures exceptions other than AccountFailure thrown by
            // accountRequest or getOrThrow, so every outcome reaches the main executor as a
            // Result.
            val result = runCatching {
                session.accountRequest(owner, owningEpoch) { authorization: MemberSession ->
                    try {
                        Result.success(api.accountState(authorization))
                    } catch (failure: AccountFailure) {
                        Result.failure<MemberAccountState>(failure)
                    }
                }.getOrThrow()
            }
            main.execute {
                // A reply is discarded if a newer refresh started or the member or epoch changed
                // after the request was made.
                if (requestGeneration != generation ||
                    owner != session.playerStatePrincipal() ||
                    owningEpoch != session.accountEpoch()
                ) return@execute
                state = result.fold(
                    onSuccess = { account ->
                        state.copy(
                            emailVerificationRequired = account.emailVerificationRequired,
                            loading = false,
                            error = null,
                            resendOutcome = if (account.emailVerificationRequired == true) {
                                state.resendOutcome
                            } else {
                                null
                            },
                        )
                    },
                    onFailure = { error ->
                        state.copy(loading = false, error = accountError(error))
                    },
                )
                notifyChanged()
            }
        }
        return true
    }

    fun resendVerification(): Boolean {
        val owner = principal ?: return false
        // A resend is offered only after a fetch has confirmed that verification is required, and
        // never while another resend is pending.
        if (state.emailVerificationRequired != true ||
            state.resending ||
            owner != session.playerStatePrincipal() ||
            epoch != session.accountEpoch()
        ) return false
        val owningEpoch = epoch
        val owningGeneration = ownershipGeneration
        state = state.copy(resending = true, resendOutcome = null)
        notifyChanged()
        worker.execute {
            val result = runCatching {
                session.accountRequest(owner, owningEpoch) { authorization: MemberSession ->
                    try {
                        api.resendVerification(authorization)
                        Result.success(Unit)
                    } catch (failure: AccountFailure) {
                        Result.failure<Unit>(failure)
                    }
                }.getOrThrow()
            }
            main.execute {
                // This checks ownershipGeneration rather than generation, so the refresh that the
                // resend itself triggers cannot cancel it.
                if (owningGeneration != ownershipGeneration ||
                    owner != session.playerStatePrincipal() ||
                    owningEpoch != session.accountEpoch()
                ) return@execute
                val outcome = result.fold(
                    onSuccess = { ResendOutcome.ACCEPTED },
                    onFailure = {
                        if (accountError(it) == AccountError.RATE_LIMITED) {
                            ResendOutcome.RATE_LIMITED
                        } else {
                            ResendOutcome.UNAVAILABLE
                        }
                    },
                )
                state = state.copy(
                    resending = false,
                    resendOutcome = if (state.emailVerificationRequired == true) outcome else null,
                )
                notifyChanged()
                // An accepted resend forces a refresh past the throttle, so the verification flag
                // is read again.
                if (result.isSuccess) refresh(true)
            }
        }
        return true
    }

    private fun notifyChanged() {
        // Iterating over a copy lets an observer add or remove observers without disturbing the
        // loop.
        observers.toList().forEach { it() }
    }

    // A non-forced refresh is skipped if the previous attempt was less than this long ago.
    companion object { const val FOREGROUND_REFRESH_MILLIS = 60_000L }
}
