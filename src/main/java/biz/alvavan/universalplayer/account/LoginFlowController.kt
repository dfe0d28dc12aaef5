/*
 * Drives an email-first login screen. `next` validates and normalizes the typed address, then asks
 * the account API on the worker executor whether it needs a password or a registration, and
 * applies the answer on the main executor. A generation counter ties each lookup to the moment it
 * started. `back`, `classic` and `clear` bump the counter so that a late result is dropped.
 * Observers run synchronously after each notifying change; `draft` and `clear` change state
 * without notifying.
 */
package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.api.AccountApi
import biz.alvavan.universalplayer.api.AccountError
import java.util.concurrent.Executor

internal class LoginFlowController(
    private val api: AccountApi,
    private val installationId: () -> String,
    private val appPackage: String,
    private val canStart: () -> Boolean,
    private val worker: Executor,
    private val main: Executor,
) {

    /**
     * EMAIL is the only stage that accepts `next`; PASSWORD and REGISTER follow a successful
     * lookup, and CLASSIC follows rate limiting or a call to `classic`.
     */
    enum class Stage { EMAIL, PASSWORD, REGISTER, CLASSIC }

    data class State(
        val stage: Stage = Stage.EMAIL,
        val email: String = "",
        val busy: Boolean = false,
        val error: AccountError? = null,
    ) {
        /**
         * Leaves out the email so that printing the state does not show the address.
         */
        override fun toString(): String =
            "LoginFlowState(stage=$stage, busy=$busy, error=$error, [private])"
    }

    var state: State = State()
        private set

    // Bumped whenever a pending lookup must be discarded.
    @Volatile private var generation = 0L
    private val observers = linkedSetOf<() -> Unit>()

    fun observe(observer: () -> Unit) = Unit.also { observers.add(observer) }
    fun removeObserver(observer: () -> Unit) = Unit.also { observers.remove(observer) }
    private fun notifyChanged() {
        // Iterates a copy, so an observer may add or remove observers while being notified.
        observers.toList().forEach { it() }
    }

    fun next(raw: String): Boolean {
        // Refuses while a lookup is running or after leaving EMAIL, so at most one lookup is
        // started per generation.
        if (!canStart() || state.busy || state.stage != Stage.EMAIL) return false
        // Only spaces and tabs are trimmed; a newline stays in the string and then fails the
        // regex, because `\s` is excluded on both sides of the `@`.
        val trimmed = raw.trimStart(' ', '\t').trimEnd(' ', '\t')
        val email = trimmed.lowercase()
        val valid = email.toByteArray(Charsets.UTF_8).size <= 190 &&
            Regex("[^\\s@]+@[^\\s@]+").matches(email) &&
            email.none { it.code < 0x20 || it.code == 0x7F }
        if (!valid) {
            // Stays in an idle EMAIL stage but keeps the normalized address for redisplay.
            state = State(email = email, error = AccountError.INVALID_INPUT)
            notifyChanged(); return false
        }
        // This local copy is captured by both lambdas and compared with the field; any later
        // `next`, `back`, `classic` or `clear` makes them differ.
        val generation = ++this.generation
        state = State(email = email, busy = true); notifyChanged()
        worker.execute {
            // Skips the network call if the lookup was cancelled before the worker picked it up.
            if (generation != this.generation) return@execute
            // `installationId` is evaluated here on the worker thread, and any exception becomes a
            // failure result.
            val result = runCatching { api.nextStep(email, installationId(), appPackage) }
            main.execute {
                if (generation == this.generation && canStart()) {
                    state = result.fold(
                        { State(if (it) Stage.PASSWORD else Stage.REGISTER, email) },
                        {
                            val error = accountError(it)
                            // Rate limiting moves the flow to CLASSIC; every other error returns
                            // to EMAIL with the error set.
                            State(if (error == AccountError.RATE_LIMITED) Stage.CLASSIC else Stage.EMAIL, email, error = error)
                        },
                    )
                    notifyChanged()
                }
            }
        }
        return true
    }

    fun back(): Boolean {
        // Returns false only at an idle EMAIL stage; a busy EMAIL lookup is cancelled.
        if (state.stage == Stage.EMAIL && !state.busy) return false
        generation++
        state = State(email = state.email)
        notifyChanged(); return true
    }

    fun classic() {
        // `copy` keeps the email and error as they were; busy is cleared with the lookup.
        generation++
        state = state.copy(stage = Stage.CLASSIC, busy = false)
        notifyChanged()
    }

    fun draft(value: String) {
        // Edits only while idle in EMAIL or CLASSIC, and notifies no observers.
        if (!state.busy && state.stage in setOf(Stage.EMAIL, Stage.CLASSIC)) {
            state = state.copy(email = value)
        }
    }
    /**
     * Cancels any pending lookup and resets everything, without notifying observers.
     */
    fun clear() = Unit.also { generation++; state = State() }
}
