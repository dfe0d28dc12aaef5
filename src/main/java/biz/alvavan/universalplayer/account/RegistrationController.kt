/*
 * Creates an account and then signs into it. `submit` registers on the worker executor. On
 * success, the main-executor callback passes the same password to the session controller and
 * waits, through a session observer registered at construction, for the login to settle. The
 * password lives in a Secret that is wiped when the callback ends or when `clear` runs. A
 * generation counter discards superseded submissions, and `awaitingLogin` holds the generation
 * whose login is being awaited.
 */
package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.api.AccountApi
import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.session.SessionController
import java.util.concurrent.Executor

internal class RegistrationController(
    private val api: AccountApi,
    private val session: SessionController,
    private val worker: Executor,
    private val main: Executor,
) {

    /**
     * `created` together with `autoLoginFailed` means registration succeeded but the follow-up
     * login did not.
     */
    data class State(
        val busy: Boolean = false,
        val created: Boolean = false,
        val error: AccountError? = null,
        val autoLoginFailed: Boolean = false,
    ) {
        override fun toString(): String =
            "State(busy=$busy, created=$created, error=$error, autoLoginFailed=$autoLoginFailed)"
    }

    var state: State = State()
        private set

    private val observers = linkedSetOf<() -> Unit>()
    /**
     * Not volatile: the worker lambda never reads it, only the caller and the main callbacks do.
     */
    private var generation = 0L
    private var awaitingLogin: Long? = null
    private var pendingSecret: Secret? = null
    private val sessionObserver = SessionController.Observer { logged ->
        val awaited = awaitingLogin
        // Completes only for the awaited generation, and only once the session is logged in, or
        // idle and not restoring. The second case records `autoLoginFailed`.
        if (awaited != null && awaited == generation && (logged.loggedIn || (!logged.busy && !logged.restoringSession))) {
            awaitingLogin = null
            state = State(created = true, autoLoginFailed = !logged.loggedIn)
            notifyChanged()
        }
    }

    init {
        session.observe(sessionObserver)
    }

    fun observe(observer: () -> Unit) = Unit.also { observers.add(observer) }
    fun removeObserver(observer: () -> Unit) = Unit.also { observers.remove(observer) }

    fun clear() {
        generation++
        awaitingLogin = null
        // Wiping the text makes a worker that has not yet called `register` return without calling
        // the API.
        pendingSecret?.clear()
        pendingSecret = null
        state = State()
        notifyChanged()
    }

    fun submit(loginId: String, email: String, password: String, language: String): Boolean {
        // Refuses while busy, after a success, or while the session is logged in or busy.
        if (state.busy || state.created || session.state.loggedIn || session.state.busy) return false

        val generation = ++this.generation
        val secret = Secret(password)
        pendingSecret = secret
        state = State(busy = true)
        notifyChanged()
        worker.execute {
            val result = runCatching {
                // `return@execute` leaves the whole worker lambda, so no main callback is posted
                // when the secret was already wiped.
                val value = secret.value ?: return@execute
                api.register(loginId, email.trim(), value, language)
            }
            main.execute {
                // This submission has been superseded; it drops its result and wipes its own
                // secret, since `pendingSecret` may now hold another one.
                if (generation != this.generation) {
                    secret.clear()
                    return@execute
                }
                if (result.isSuccess) {
                    // `busy` stays true while the login runs; the session observer clears it
                    // later.
                    state = State(busy = true, created = true)
                    // Set before `login` is called so that any session notification from this
                    // point on is matched to this generation.
                    awaitingLogin = generation
                    val value = secret.value
                    // A wiped secret or a false return from `login` ends at once with `created`
                    // and `autoLoginFailed`, with no wait.
                    if (value == null || !session.login(loginId, value)) {
                        awaitingLogin = null
                        state = State(created = true, autoLoginFailed = true)
                    }
                } else {
                    // The failure is mapped through `accountError`; `busy` and `created` go back
                    // to false.
                    state = State(error = accountError(result.exceptionOrNull()))
                }
                secret.clear()
                pendingSecret = null
                notifyChanged()
            }
        }
        return true
    }

    private fun notifyChanged() {
        observers.toList().forEach { it() }
    }

    /**
     * Volatile because the wipe and the worker's read can run on different threads.
     */
    private class Secret(value: String) {
        @Volatile var value: String? = value
        fun clear() = Unit.also { value = null }
    }
}
