/*
 * Tracks one artwork's load across at most three attempts. begin hands out a request only when
 * nothing is loaded or in flight and no backoff is pending. succeeded and failed act only on the
 * active, uncancelled request. failed schedules the next try, and retryDelay reports how long is
 * left to wait.
 */
package biz.alvavan.universalplayer.media.library

internal class LibraryArtworkLoadState {
    private var active: LibraryArtworkRequest? = null
    private var attempts = 0
    private var loaded = false
    private var retryAt = 0L

    val attemptNumber get() = attempts

    fun begin(nowMillis: Long): LibraryArtworkRequest? {
        // A request cancelled from outside gives its attempt back, so it does not count toward
        // MAX_ATTEMPTS.
        if (active?.cancelled == true) {
            active = null
            attempts = (attempts - 1).coerceAtLeast(0)
        }
        if (loaded || active != null || attempts >= MAX_ATTEMPTS || nowMillis < retryAt) return null
        attempts++
        return LibraryArtworkRequest().also { active = it }
    }

    fun accepts(request: LibraryArtworkRequest) = active === request && !request.cancelled

    fun succeeded(request: LibraryArtworkRequest): Boolean {
        if (!accepts(request)) return false
        active = null
        loaded = true
        return true
    }

    fun failed(request: LibraryArtworkRequest, nowMillis: Long): Boolean {
        if (!accepts(request)) return false
        active = null
        request.cancel()
        // begin has already counted this try, so the first failure waits FIRST_RETRY_MS and the
        // second waits SECOND_RETRY_MS.
        retryAt = nowMillis + if (attempts == 1) FIRST_RETRY_MS else SECOND_RETRY_MS
        return true
    }

    fun retryDelay(nowMillis: Long): Long? {
        // Null means no retry is pending: nothing has started, a request is in flight, the artwork
        // is loaded or the attempts are used up. A zero delay means begin may run now.
        if (loaded || active != null || attempts == 0 || attempts >= MAX_ATTEMPTS) return null
        return (retryAt - nowMillis).coerceAtLeast(0L)
    }

    fun reset(): Boolean {
        val request = active
        active = null
        request?.cancel()
        attempts = 0
        retryAt = 0L
        loaded = false
        return request != null
    }

    companion object {
        const val MAX_ATTEMPTS = 3
        const val FIRST_RETRY_MS = 1_000L
        const val SECOND_RETRY_MS = 4_000L
    }
}
