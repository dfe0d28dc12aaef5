/*
 * Keeps one member's support conversation in an immutable State. It loads the summary, message
 * pages, sends and read marks on the worker executor and applies each result on the main executor.
 * Every request captures the generation, owner and account epoch, and a result is dropped if any
 * of them has changed by the time it returns. Message fetching and polling happen only while the
 * screen is both foreground and visible, and each finished refresh either follows newer pages or
 * schedules the next poll. Observers are called after every state change.
 */
package biz.alvavan.universalplayer.account

import biz.alvavan.universalplayer.api.AccountApi
import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.api.AccountFailure
import biz.alvavan.universalplayer.api.MemberSession
import biz.alvavan.universalplayer.api.SupportMessage
import biz.alvavan.universalplayer.session.SessionController
import biz.alvavan.universalplayer.session.SessionOperationCancelled

import java.util.concurrent.Executor

internal class SupportController(
    private val session: SessionController,
    private val api: AccountApi,
    private val worker: Executor,
    private val main: Executor,
    private val scheduler: SupportScheduler,
) {
    /**
     * A null available means the summary has not loaded yet, and false blocks refresh, send and
     * polling. The toString shows only the message count and hides the message contents.
     */
    data class State(
        val available: Boolean? = null,
        val loading: Boolean = false,
        val sending: Boolean = false,
        val messages: List<SupportMessage> = emptyList(),
        val hasOlder: Boolean = false,
        val unread: Int = 0,
        val error: AccountError? = null,
        val sendUncertain: Boolean = false,
    ) {
        override fun toString() =
            "SupportState(available=$available, count=${messages.size}, [private])"
    }

    private val observers = LinkedHashSet<() -> Unit>()
    private var principal: String? = null
    private var accountEpoch = -1L
    /**
     * Incremented on every rebind, and each request compares its captured copy in current to
     * discard stale results.
     */
    private var generation = 0L
    private var poll: SupportTask? = null
    private var foreground = false
    private var visible = false
    /**
     * Allows only one read request in flight at a time.
     */
    private var readPending = false
    /**
     * The highest support message id confirmed read, so calls at or below it are skipped.
     */
    private var markedThrough = 0L
    var state = State()
        private set

    fun observe(observer: () -> Unit) {
        observers += observer
    }

    fun removeObserver(observer: () -> Unit) {
        observers -= observer
    }

    /** Resets the conversation whenever the signed-in owner or the account epoch changes. */
    fun bind() {
        val next = session.playerStatePrincipal()
        val epoch = session.accountEpoch()
        // Bumping generation and cancelling the poll before clearing state stops any in-flight
        // callback from writing into the new owner's state.
        if (next != principal || epoch != accountEpoch) {
            generation++; poll?.cancel(); poll = null
            principal = next; accountEpoch = epoch; markedThrough = 0
            readPending = false; visible = false; state = State(); notifyChanged()
            if (next != null) refreshSummary()
        }
    }

    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value; poll?.cancel(); poll = null
        if (value && visible) refresh()
    }

    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value; poll?.cancel(); poll = null
        if (value && foreground) refresh()
    }

    fun refreshSummary() {
        val owner = principal ?: return
        // Summary loading and message refresh share the loading flag, so neither starts while the
        // other is running.
        if (state.loading) return
        val token = generation; val epoch = accountEpoch
        state = state.copy(loading = true, error = null); notifyChanged()
        worker.execute {
            runCatching { request(owner, epoch) { session -> api.support(session) } }
                .let { result -> main.execute {
                    if (!current(token, owner)) return@execute
                    state = result.fold({ summary -> state.copy(
                        available = summary.available, loading = false, unread = summary.unread) },
                        { e -> state.copy(loading = false, error = e.accountError()) })
                    notifyChanged()
                    // Once support is known to be available on a shown screen, the summary load
                    // chains straight into a message refresh.
                    if (visible && foreground && state.available == true) refresh()
                } }
        }
    }

    fun refresh(older: Boolean = false) {
        val owner = principal ?: return
        if (state.loading || state.sending || !visible || !foreground) return
        if (state.available == false) return
        // Older pages stop once MAX_MESSAGES are held, because merging would only trim them off
        // again.
        if (older && (!state.hasOlder || state.messages.size >= MAX_MESSAGES)) return
        // An older fetch pages before the oldest id, while a normal fetch pages after the newest
        // id. With an empty list both ids are null, which requests the latest page.
        val before = if (older) state.messages.firstOrNull()?.id else null
        val after = if (older) null else state.messages.lastOrNull()?.id
        // When the member's own messages are still unread, a second latest-page fetch refreshes
        // their read flags.
        val followUnreadCatchUp = !older && after != null &&
            state.messages.any { !it.fromSupport && !it.read }
        val token = generation; val epoch = accountEpoch
        poll?.cancel(); poll = null; state = state.copy(loading = true, error = null); notifyChanged()
        worker.execute {
            runCatching {
                val page = request(owner, epoch) { session ->
                    api.messages(session, before = before, after = after) }
                // A failed follow-up fetch of the latest page is ignored.
                val latest = if (followUnreadCatchUp && !page.hasMore && page.summary.available) {
                    runCatching {
                        request(owner, epoch) { session -> api.messages(session, null, null) }
                    }.getOrNull()
                } else null
                page to latest
            }.let { result -> main.execute {
                if (!current(token, owner)) return@execute
                val loaded = result.getOrNull(); val page = loaded?.first; val latest = loaded?.second
                val (next, followNewer) = if (page != null) {
                    val byId = LinkedHashMap<Long, SupportMessage>()
                    // Keep a message read once it is already known to be read.
                    (state.messages + page.messages).forEach { message ->
                        byId[message.id] =
                            if (byId[message.id]?.read == true) message.copy(read = true) else message
                    }
                    // The latest page only updates read flags of messages already known and never
                    // adds rows.
                    latest?.messages?.forEach { message ->
                        byId[message.id]?.let { known ->
                            byId[message.id] = message.copy(read = known.read || message.read)
                        }
                    }
                    // For example, 480 held plus 40 fetched gives 520, and the 20 lowest ids are
                    // dropped.
                    val merged = byId.values.sortedBy { it.id }.takeLast(MAX_MESSAGES)
                    val summary = latest?.summary ?: page.summary
                    // Keep following newer pages while the server reports more after the last known message.
                    val catchingUp = after != null && page.hasMore && page.messages.isNotEmpty()
                    state.copy(
                        available = summary.available, loading = false,
                        messages = if (summary.available) merged else emptyList(),
                        hasOlder = if (merged.size < MAX_MESSAGES)
                            if (before != null || after == null) page.hasMore else state.hasOlder
                            else false,
                        unread = summary.unread, error = null,
                    ) to catchingUp
                } else state.copy(loading = false, error = result.exceptionOrNull()?.accountError()) to false
                state = next; notifyChanged()
                // Polling restarts only after catch-up is finished or interrupted, including after
                // a failed fetch.
                if (followNewer && visible && foreground) refresh() else schedulePoll()
            } }
        }
    }

    fun send(text: String): Boolean {
        val owner = principal ?: return false
        if (state.available != true || state.sending || !foreground || !visible) return false
        // The limit counts UTF-8 bytes, so 1,500 three-byte characters (4,500 bytes) are rejected.
        if (text.isBlank() || text.toByteArray(Charsets.UTF_8).size > 4_000 ||
            text.contains('\u0000')) {
            state = state.copy(error = AccountError.INVALID_INPUT); notifyChanged(); return false
        }
        val token = generation; val epoch = accountEpoch; poll?.cancel(); poll = null
        state = state.copy(sending = true, error = null,
            sendUncertain = false); notifyChanged()
        worker.execute {
            runCatching { request(owner, epoch) { session -> api.send(session, text) } }
                .let { result -> main.execute {
                    if (!current(token, owner)) return@execute
                    // A refresh follows every send, successful or not, so the list shows whatever
                    // the server actually stored.
                    state = state.copy(sending = false,
                        error = result.exceptionOrNull()?.accountError(),
                        // Any failure leaves the outcome of the send uncertain.
                        sendUncertain = result.isFailure); notifyChanged(); refresh()
                } }
        }
        return true
    }

    /** Marks support messages up to [lastSeenId] as read once that row is displayed. */
    fun markDisplayed(lastSeenId: Long) {
        val owner = principal ?: return; if (!foreground || !visible || readPending) return
        if (lastSeenId <= markedThrough) return
        // Only mark when the given row is currently present and comes from support.
        if (state.messages.none { it.id == lastSeenId && it.fromSupport }) return
        val token = generation
        val epoch = accountEpoch
        readPending = true
        worker.execute {
            runCatching { request(owner, epoch) { session -> api.read(session, lastSeenId) } }
                .let { result -> main.execute {
                    // On a stale result readPending is left alone, because bind has already reset
                    // it.
                    if (!current(token, owner)) return@execute; readPending = false
                    // A failure leaves markedThrough unchanged, so a later call can retry the same
                    // id.
                    result.onSuccess { unread ->
                        markedThrough = maxOf(markedThrough, lastSeenId)
                        state = state.copy(messages = state.messages.map { message ->
                            if (message.fromSupport && message.id <= lastSeenId)
                                message.copy(read = true) else message
                        }, unread = unread); notifyChanged()
                    }
                } }
        }
    }

    /**
     * AccountFailure is carried as a Result through accountRequest and rethrown by getOrThrow,
     * where the caller's runCatching turns it into an error. Cancellation is declared as
     * SessionOperationCancelled.
     */
    @Throws(SessionOperationCancelled::class)
    private fun <T> request(
        owner: String,
        expected: Long,
        operation: (MemberSession) -> T,
    ): T = session.accountRequest(owner, expected) { authorization ->
        try {
            Result.success(operation(authorization))
        } catch (failure: AccountFailure) {
            Result.failure(failure)
        }
    }.getOrThrow()

    /**
     * Also checks the session's live principal and epoch, so results are rejected even before bind
     * has observed a switch.
     */
    private fun current(token: Long, owner: String): Boolean =
        token == generation && owner == principal &&
        owner == session.playerStatePrincipal() && accountEpoch == session.accountEpoch()

    private fun schedulePoll() {
        poll?.cancel(); poll = null
        if (!visible || !foreground || principal == null || state.available == false) return
        // The callback clears poll before refreshing, so the refresh's own cancel does not act on
        // the finished task.
        poll = scheduler.schedule(POLL_MILLIS) { poll = null; refresh() }
    }

    /**
     * Iterating over a copy lets an observer add or remove observers while being notified.
     */
    private fun notifyChanged() { observers.toList().forEach { it() } }

    companion object {
        private const val POLL_MILLIS = 12_000L
        /**
         * This cap bounds the in-memory message list.
         */
        const val MAX_MESSAGES = 500
    }
}
