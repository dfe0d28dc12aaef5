/*
 * Collects playback analytics and hands it to the caller as one request at a time. The caller
 * takes it from poll(), sends it, and reports the outcome through complete(). The first request of
 * a run is an Open, whose reply supplies runId, the starting seq and the send intervals. Later
 * Update requests carry the active or finished playback snapshot plus queued events, and a Close
 * request ends the run after close(). A generation counter, bumped by every context reset, makes
 * replies to requests from an earlier context be ignored. suspend() drops all queued data and
 * silences poll() until session(), foreground(true) or credentialChanged() resumes collection.
 */
package biz.alvavan.universalplayer.analytics

import java.util.ArrayDeque
import java.util.UUID

/** Дедупликация, накопительные тайминги, retry и shutdown-close. */
class AnalyticsCollector(private val app: AnalyticsApp, private val clockMs: () -> Long,
        private val uuid: () -> String = { UUID.randomUUID().toString() },
        private val jitter: () -> Double = { 1.0 }) {
    // Snapshots of stopped tracks, oldest first, capped at MAX_FINISHED and sent one per Update.
    private val finished = ArrayDeque<AnalyticsPlayback>()
    // Time each finished snapshot was queued, keyed by track uuid; poll() drops snapshots older
    // than 120 s.
    private val finishedAt = mutableMapOf<String, Long>()
    private val events = ArrayDeque<AnalyticsEvent>()
    // At most one playback_error per track uuid, sent in the same Update as that track's snapshot.
    private val playbackErrors = mutableMapOf<String, AnalyticsEvent>()
    private var active: Track? = null
    private var sessionKey: String? = null
    // Requests carry the generation they were built in, and complete() ignores results whose
    // generation no longer matches.
    private var generation = 0L
    private var runId: String? = null
    private var seq = 1L
    // The request awaiting acceptance; it is kept across retries and resent unchanged, so its uuid
    // and seq stay the same.
    private var pending: Pending? = null
    private var inFlight: AnalyticsRequest? = null
    // Half of Long.MIN_VALUE keeps now - lastSend from overflowing, so the first MIN_SEND_MS check
    // passes immediately.
    private var lastSend = Long.MIN_VALUE / 2
    // Creation time of the last accepted request; poll() and retireStalePlayback() compare it with
    // STALE_MS.
    private var lastAccepted: Long? = null
    // Before this time an Update is sent only when dirty is set.
    private var nextSend = 0L
    private var playingInterval = 30_000L
    private var idleInterval = 60_000L
    private var foreground = false
    private var closing = false
    private var dirty = false
    private var suspended = false
    private var lastGuideSample = Long.MIN_VALUE / 2
    private var lastActivityAttempt = Long.MIN_VALUE / 2

    // A different key, including null, starts a new context and discards the current playback
    // entirely.
    fun session(key: String?) {
        if (sessionKey == key) return
        sessionKey = key
        resetContext(clearPlayback = true)
        suspended = false
    }

    fun foreground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        // Returning to the foreground after close or suspension starts a new context; an
        // unfinished track continues under a new uuid.
        if (value && (closing || suspended)) { resetContext(clearPlayback = false); suspended = false }
        dirty = true
    }

    fun credentialChanged() {
        if (!suspended) return
        // While closing, the run is kept so that Close can still go out; only playback older than
        // STALE_MS is retired.
        if (closing) { retireStalePlayback(now()); dirty = true } else resetContext(clearPlayback = false)
        suspended = false
    }

    /** Разрешает одно восстановление авторизации для текущего in-flight запроса;
     *  повторно, после исчерпания попыток или по истечении срока жизни запроса не разрешает. */
    internal fun beginAuthRecovery(request: AnalyticsRequest): Boolean {
        val current = pending ?: return false
        if (suspended || inFlight !== request || current.request !== request ||
                request.sessionGeneration != generation || current.authRecovery ||
                current.attempts >= MAX_ATTEMPTS ||
                now() - current.created >= MAX_REQUEST_AGE_MS) return false
        // poll() reads this flag before resending, so a request that went stale during recovery is
        // dropped instead of resent.
        current.authRecovery = true
        return true
    }

    /** Снимает in-flight и планирует повтор того же запроса после восстановления авторизации;
     *  если срок жизни запроса не позволяет дождаться повтора, сбор приостанавливается. */
    internal fun retryAfterAuthRecovery(request: AnalyticsRequest, retryAfterMs: Long?): Boolean {
        val current = pending ?: return false
        if (inFlight !== request || current.request !== request ||
                request.sessionGeneration != generation) return false
        inFlight = null
        val at = now()
        val wait = retryAfterMs?.coerceAtLeast(0L) ?: 0L
        // Example: with a 5 min wait and a request created 11 min ago, 11 ≥ 15 − 5, so the request
        // would expire before the retry and collection is suspended.
        if (wait >= MAX_REQUEST_AGE_MS || at - current.created >= MAX_REQUEST_AGE_MS - wait) {
            suspend()
            return true
        }
        current.retryAt = at + wait
        return true
    }

    // Returns true only when the last acceptance is at least STALE_MS old. Queues are then
    // dropped, and an unfinished track restarts with a new uuid and zero timings but keeps its
    // state.
    private fun retireStalePlayback(now: Long): Boolean {
        val last = lastAccepted ?: return false
        if (now - last < STALE_MS) return false
        finished.clear(); finishedAt.clear(); events.clear(); playbackErrors.clear()
        val unfinished = active?.takeIf { !closing && !it.state.terminal }
        active = unfinished?.let {
            Track(it.content, uuid(), now, now).apply { this.state = it.state }
        }
        lastAccepted = now
        dirty = true
        return true
    }

    fun source(content: AnalyticsContent?) {
        val next = content?.sanitized()
        // Invalid or missing content ends the current track with reason content_change.
        if (next == null) { stop("content_change"); return }
        // The same content on a running track is a no-op, so the timings keep accumulating.
        if (active?.state?.terminal == false && active?.content?.sameIdentity(next) == true) return
        stop("content_change")
        // Without a session, the old track is stopped but no new one is started.
        if (sessionKey == null) return
        val at = now()
        active = Track(next, uuid(), at, at)
        dirty = true
    }

    fun state(value: AnalyticsPlaybackState) {
        val track = active ?: return
        if (track.state.terminal || track.state == value) return
        // Time up to now is credited to the old state before switching; FAILED ends the track with
        // reason error, other terminal states with user_stop.
        advance(now()); track.state = value
        if (value.terminal) track.endReason = if (value == AnalyticsPlaybackState.FAILED) "error" else "user_stop"
        dirty = true
    }

    fun firstFrame() {
        val track = active ?: return
        if (track.firstFrame != null || track.state.terminal) return
        // Measured from the track's start and capped. Example: started at 1 000, first frame at
        // 400 000 gives 399 000, stored as 300 000.
        track.firstFrame = (now() - track.started).coerceIn(0, 300_000); dirty = true
    }

    fun stop(reason: String = "user_stop") {
        val track = active ?: return
        advance(now())
        // A track that is already terminal keeps its end reason; an unknown reason becomes
        // user_stop.
        if (!track.state.terminal) { track.state = AnalyticsPlaybackState.ENDED; track.endReason = reason.takeIf { it in END_REASONS } ?: "user_stop" }
        // When the queue is full, the oldest snapshot is evicted together with its error and its
        // timestamp.
        if (finished.size == MAX_FINISHED) finished.removeFirst().uuid.also { dead -> playbackErrors.remove(dead); finishedAt.remove(dead) }
        finished += track.snapshot(); finishedAt[track.uuid] = now(); active = null; dirty = true
    }

    fun playbackError(code: String, httpStatus: Int? = null) {
        val track = active ?: return
        // mutableMapOf keeps insertion order, so the first key is the oldest error.
        if (playbackErrors.size >= MAX_FINISHED) playbackErrors.keys.first().let(playbackErrors::remove)
        playbackErrors[track.uuid] = AnalyticsEvent(uuid(), "playback_error", safeCode(code), httpStatus.validHttp())
        dirty = true
    }

    fun technicalError(code: String, httpStatus: Int? = null, accessId: Long? = null) = addEvent(AnalyticsEvent(
        uuid(), "technical_error", safeCode(code), httpStatus.validHttp(),
        accessId?.takeIf { it in 1..Int.MAX_VALUE.toLong() }))

    // Invalid values are dropped without consuming the 60 s throttle window.
    fun guideSample(accessId: Long, milliseconds: Long) {
        val at = now()
        if (accessId !in 1..Int.MAX_VALUE.toLong() || milliseconds !in 0..300_000L) return
        if (at - lastGuideSample < 60_000) return
        lastGuideSample = at
        addEvent(AnalyticsEvent(uuid(), "guide_sample", accessId = accessId, sampleMs = milliseconds))
    }

    fun close() {
        foreground = false
        // foreground is cleared even when close() returns early.
        if (sessionKey == null || closing) return
        stop("background"); closing = true; dirty = true
        // If no run was ever opened, the unsent Open is discarded, because there is nothing to
        // close.
        if (runId == null && inFlight == null) pending = null
    }

    fun poll(): AnalyticsRequest? {
        val now = now()
        // Timings advance on every poll, even when nothing is sent.
        advance(now)
        if (sessionKey == null || suspended || inFlight != null) return null
        // A run with no acceptance for STALE_MS and no pending request is treated as abandoned:
        // the queues are emptied before anything new is built.
        if (!closing && pending == null && runId != null) lastAccepted?.takeIf { now - it >= STALE_MS }?.let {
            pending = null; finished.clear(); finishedAt.clear(); events.clear(); playbackErrors.clear()
            // Давно не подтверждённый прогон: незавершённое воспроизведение продолжается новым элементом.
            active = active?.takeUnless { it.state.terminal }
                ?.let { Track(it.content, uuid(), now, now).apply { this.state = it.state } }
            lastAccepted = now; dirty = true
        }
        pending?.let {
            // A request older than MAX_REQUEST_AGE_MS is never resent; collection is suspended
            // instead.
            if (now - it.created >= MAX_REQUEST_AGE_MS) { suspend(); return null }
            if (now < it.retryAt || now - lastSend < MIN_SEND_MS) return null
            // The request is resent unless it follows an auth recovery and the playback has gone
            // stale in the meantime.
            if (!it.authRecovery || !retireStalePlayback(now)) return begin(it, now)
            // Устаревший запрос после восстановления авторизации отбрасывается.
            pending = null
        }
        if (now - lastSend < MIN_SEND_MS) return null
        if (runId == null) {
            // An Open is sent only while not closing, and only in the foreground or during
            // playback.
            if (closing || (!foreground && active == null)) return null
            return begin(Pending(AnalyticsRequest.Open(uuid(), generation, uuid(), app), now), now)
        }
        if (!dirty && now < nextSend) return null
        // app_active отправляется не чаще раза в минуту и только на переднем плане.
        if (!closing && foreground && now - lastActivityAttempt >= 60_000) addEvent(AnalyticsEvent(uuid(), "app_active"))
        // Finished snapshots older than 120 s are discarded along with their errors.
        while (finished.isNotEmpty() && now - (finishedAt[finished.first().uuid] ?: now) >= 120_000) {
            val expired = finished.removeFirst().uuid; finishedAt.remove(expired); playbackErrors.remove(expired)
        }
        // Finished snapshots are sent first; the active track is reported only once the queue is
        // empty.
        val playback = if (finished.isNotEmpty()) finished.removeFirst().also { finishedAt.remove(it.uuid) } else active?.snapshot()
        val request = if (closing) {
            // Close reports the active track, or else the newest finished one; all remaining
            // queues are dropped.
            val final = active?.snapshot() ?: finished.peekLast() ?: playback
            finished.clear(); finishedAt.clear(); events.clear(); playbackErrors.clear()
            // runId cannot be null here, because the null case returned above.
            AnalyticsRequest.Close(uuid(), generation, checkNotNull(runId), seq++, final)
        } else {
            val batch = mutableListOf<AnalyticsEvent>()
            playback?.let { playbackErrors.remove(it.uuid) }?.let(batch::add)
            while (events.isNotEmpty() && batch.size < MAX_EVENTS) batch += events.removeFirst()
            if (batch.any { it.type == "app_active" }) lastActivityAttempt = now
            AnalyticsRequest.Update(uuid(), generation, checkNotNull(runId), seq++, foreground, playback, batch.toList())
        }
        // dirty stays set while finished snapshots remain or the active track was not part of this
        // request.
        dirty = finished.isNotEmpty() || (active != null && active?.uuid != playback?.uuid)
        return begin(Pending(request, now), now)
    }

    fun complete(request: AnalyticsRequest, result: AnalyticsResult) {
        // Only the currently handed-out request is handled; stale or duplicate results are
        // ignored.
        if (inFlight !== request) return
        inFlight = null
        // inFlight is cleared even for an old generation, so a fresh request can be polled.
        if (request.sessionGeneration != generation) return
        val current = pending?.takeIf { it.request === request } ?: return
        val now = now()
        when (result) {
            is AnalyticsResult.Opened -> {
                if (request !is AnalyticsRequest.Open || !UUID_PATTERN.matches(result.runId) || result.nextSeq < 1) {
                    suspend(); return
                }
                runId = result.runId; seq = result.nextSeq
                // The server intervals are clamped. Example: a playing interval of 10 000 becomes
                // 30 000, an idle interval of 200 000 becomes 120 000.
                playingInterval = result.playingIntervalMs.coerceIn(30_000, 120_000)
                idleInterval = result.idleIntervalMs.coerceIn(60_000, 120_000)
                // The acceptance time is the request's creation time, not the reply time.
                lastAccepted = pending?.created ?: now; pending = null
                addEvent(AnalyticsEvent(uuid(), "app_active")); dirty = true
                return
            }
            is AnalyticsResult.Accepted -> {
                val requestSeq = when (request) {
                    is AnalyticsRequest.Update -> request.seq
                    is AnalyticsRequest.Close -> request.seq
                    else -> { suspend(); return }
                }
                // Подтверждённый сервером номер должен совпасть с отправленным, иначе сбор приостанавливается.
                if (result.seq != requestSeq) { suspend(); return }
                // Acceptance schedules the next regular Update one interval later.
                lastAccepted = pending?.created ?: now; pending = null; nextSend = now + interval()
                val terminal = when (request) { is AnalyticsRequest.Update -> request.playback; is AnalyticsRequest.Close -> request.playback; else -> null }?.state?.terminal == true
                // Подтверждённое терминальное воспроизведение больше не активно.
                if (terminal && active?.uuid == (
                        when (request) { is AnalyticsRequest.Update -> request.playback; is AnalyticsRequest.Close -> request.playback; else -> null }
                    )?.uuid) active = null
                // An accepted Close ends the run; the next poll opens a new one if needed.
                if (request is AnalyticsRequest.Close) {
                    runId = null
                    active = null
                    finished.clear()
                    finishedAt.clear()
                    events.clear()
                    playbackErrors.clear()
                }
                return
            }
            is AnalyticsResult.Failure -> {
                val status = result.status
                // No status (no response), 408, 429 and 5xx are retried; any other status suspends
                // collection.
                if (status != null && status != 408 && status != 429 && status < 500) { suspend(); return }
                if (current.attempts >= MAX_ATTEMPTS) { suspend(); return }
                // attempts already counts the first send, so the delays are 5 s, 10 s, then 20 s;
                // the shift is capped at 3 (40 s).
                val exponential = 5_000L shl (current.attempts - 1).coerceIn(0, 3)
                // A larger server Retry-After replaces the exponential delay.
                val retry = maxOf(exponential, result.retryAfterMs?.coerceAtLeast(0L) ?: 0L)
                // A retry that would land past MAX_REQUEST_AGE_MS suspends collection instead.
                if (retry >= MAX_REQUEST_AGE_MS || now - current.created + retry >= MAX_REQUEST_AGE_MS) { suspend(); return }
                current.retryAt = now + retry
            }
        }
    }

    private fun begin(value: Pending, now: Long): AnalyticsRequest {
        // attempts counts every send, including the first.
        pending = value; value.attempts++; inFlight = value.request; lastSend = now; return value.request
    }

    private fun addEvent(event: AnalyticsEvent) {
        if (sessionKey == null || suspended) return
        // В очереди не более одного события с одинаковыми типом, кодом и accessId.
        if (events.any { it.type == event.type && it.code == event.code && it.accessId == event.accessId }) return
        // When the queue is full, the oldest event is dropped to make room.
        if (events.size == MAX_EVENTS) events.removeFirst(); events += event; dirty = true
    }

    // tick never moves backwards, so a clock going back yields a zero delta. Gaps over STALE_MS
    // (for example 10 min asleep) move tick forward but add no time.
    private fun advance(at: Long) = active?.let { track ->
        val delta = (at - track.tick).coerceAtLeast(0); track.tick = maxOf(at, track.tick)
        if (!track.state.terminal && delta <= STALE_MS) { track.elapsed += delta; when (track.state) { AnalyticsPlaybackState.PLAYING -> track.played += delta; AnalyticsPlaybackState.BUFFERING -> track.buffered += delta; AnalyticsPlaybackState.PAUSED -> track.paused += delta; else -> Unit } }
    }

    private fun resetContext(clearPlayback: Boolean) {
        // Resetting the generation, run and seq forces a new Open; in-flight results from before
        // the reset will be ignored.
        generation++; runId = null; seq = 1; pending = null; lastAccepted = null; nextSend = 0
        lastActivityAttempt = Long.MIN_VALUE / 2
        closing = false; dirty = true
        finished.clear(); finishedAt.clear(); events.clear(); playbackErrors.clear()
        active = if (clearPlayback) null else active?.takeUnless { it.state.terminal }?.let {
            val at = now(); Track(it.content, uuid(), at, at).apply { state = it.state }
        }
    }

    private fun suspend() {
        // The active track, runId and inFlight are left as they are; poll() returns null until a
        // resume path clears suspended.
        suspended = true; pending = null; finished.clear(); finishedAt.clear(); events.clear(); playbackErrors.clear()
    }

    private fun interval(): Long {
        val playing = active?.state in setOf(
                AnalyticsPlaybackState.PLAYING, AnalyticsPlaybackState.BUFFERING, AnalyticsPlaybackState.STARTING)
        val base = if (playing) playingInterval else idleInterval
        // The jitter is clamped to ±10%. Example: a 30 000 ms playing interval with jitter 1.1
        // gives 33 000.
        return (base * jitter().coerceIn(0.9, 1.1)).toLong()
    }

    // Negative clock values are treated as 0.
    private fun now() = clockMs().coerceAtLeast(0L)
    private fun Int?.validHttp(): Int? = this?.takeIf { it in 100..599 }
    // Codes outside the known set are sent as MEDIA_UNKNOWN.
    private fun safeCode(value: String?): String = value?.takeIf { it in ERROR_CODES } ?: "MEDIA_UNKNOWN"

    private class Pending(val request: AnalyticsRequest, val created: Long, var attempts: Int = 0,
            var retryAt: Long = 0, var authRecovery: Boolean = false)
    // tick is the last time the timings were advanced; started is used for the first-frame delay.
    private class Track(val content: AnalyticsContent, val uuid: String, val started: Long, var tick: Long) {
        var state = AnalyticsPlaybackState.STARTING
        var elapsed = 0L
        var played = 0L
        var buffered = 0L
        var paused = 0L
        var firstFrame: Long? = null
        var endReason: String? = null
        fun snapshot() = AnalyticsPlayback(content, uuid, state, elapsed, played, buffered, paused, firstFrame, endReason)
    }

    companion object {
        const val MAX_ATTEMPTS = 4
        const val MAX_REQUEST_AGE_MS = 15L * 60_000L
        const val MIN_SEND_MS = 6_000L
        const val STALE_MS = 120_000L
        private const val MAX_FINISHED = 4
        private const val MAX_EVENTS = 8
        private val END_REASONS = setOf("user_stop", "content_change", "logout", "background", "error")
        private val ERROR_CODES = setOf(
                "NETWORK_TIMEOUT", "NETWORK_UNAVAILABLE", "MEMBER_UNAUTHORIZED", "ACCESS_DENIED",
                "PROVIDER_REJECTED", "PLAYBACK_RESOLVE_FAILED", "MEDIA_HTTP_ERROR",
                "MEDIA_DECODER_ERROR", "MEDIA_UNSUPPORTED", "MEDIA_UNKNOWN",
                "EPG_LOAD_FAILED", "CATALOG_LOAD_FAILED", "SESSION_STORAGE_FAILED")
        /**
         * Accepts only lowercase hex in the 8-4-4-4-12 layout; any other runId in an Opened reply
         * suspends collection.
         */
        private val UUID_PATTERN = Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")
    }
}
