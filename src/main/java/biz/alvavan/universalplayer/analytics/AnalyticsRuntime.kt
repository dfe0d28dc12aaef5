/*
 * Gates analytics collection on an enabled flag, a foreground flag and an access grant whose
 * owner, revision and epoch define the current session. Playback events come either through the
 * runtime itself as epoch 0 or through observers bound to one epoch by forEpoch. If no session
 * matches an event's epoch, its source and latest state are held and replayed once pulse() adopts
 * a grant with that epoch. pulse() reads the grant, switches the collector session when the owner
 * changes, polls a batch and reads the grant again before sending. After an auth rejection it may
 * call recover, then completes or retries the batch.
 */
package biz.alvavan.universalplayer.analytics

import java.security.NoSuchAlgorithmException

class AnalyticsRuntime(
    private val collector: AnalyticsCollector,
    private val grant: () -> AnalyticsGrant?,
    private val send: (String, AnalyticsRequest) -> AnalyticsResult,
    private val recover: (AnalyticsGrant) -> Unit = { }
) : AnalyticsPlaybackObserver {
    // All fields are read and written under this lock, and collector calls are made while holding
    // it, but grant, send and recover run outside it.
    private val lock = Any()
    private var enabled = false
    private var foreground = false
    private var owner: String? = null
    private var revision: Long? = null
    private var epoch: Long? = null
    // Set while a pulse is running so that a second pulse() call returns at once instead of
    // overlapping.
    private var pulsing = false
    private var initialSource: AnalyticsContent? = null
    private var initialState = AnalyticsPlaybackState.STARTING
    private var sourceEpoch: Long? = null

    // Repeating the current value returns before anything is reset; a real toggle drops the
    // session so the next pulse() starts a new one.
    fun enabled(value: Boolean) {
        synchronized(lock) {
            if (enabled == value) return
            enabled = value
            collector.session(null)
            owner = null
            revision = null
            epoch = null
            initialSource = null
            sourceEpoch = null
            initialState = AnalyticsPlaybackState.STARTING
            if (value) collector.foreground(foreground)
        }
    }

    fun foreground(value: Boolean) {
        synchronized(lock) {
            foreground = value
            // Leaving the foreground discards any pending source so that a later pulse does not
            // replay it.
            if (!value) {
                initialSource = null
                sourceEpoch = null
            }
            if (!enabled) return
            if (value) collector.foreground(true) else collector.close()
        }
    }

    // Events from the returned observer reach the collector only while the session epoch equals
    // expectedEpoch; its stop clears the pending source only if that source belongs to the same
    // epoch.
    fun forEpoch(expectedEpoch: Long): AnalyticsPlaybackObserver {
        return object : AnalyticsPlaybackObserver {
            @Throws(NoSuchAlgorithmException::class)
            override fun source(content: AnalyticsContent?) = sourceFor(expectedEpoch, content)
            override fun state(state: AnalyticsPlaybackState) = stateFor(expectedEpoch, state)
            override fun firstFrame() = withEpoch(expectedEpoch) { collector.firstFrame() }
            override fun error(code: String) = withEpoch(expectedEpoch) { collector.playbackError(code) }
            override fun stop(reason: String) = synchronized(lock) {
                if (sourceEpoch == expectedEpoch) {
                    initialSource = null
                    sourceEpoch = null
                }
                withEpoch(expectedEpoch) { collector.stop(reason) }
            }
        }
    }

    private fun withEpoch(value: Long, action: () -> Unit) = synchronized(lock) {
        if (enabled && owner != null && epoch == value) action()
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sourceFor(value: Long, content: AnalyticsContent?) = synchronized(lock) {
        // Sources from an epoch older than the session's are dropped, so with session epoch 5 a
        // value of 4 is ignored; a null epoch lets every value through.
        if (!enabled || !foreground || epoch?.let { value < it } == true) return@synchronized
        // Without a matching session the source is kept until pulse() establishes one.
        if (owner == null || epoch != value) {
            initialSource = content?.sanitized()
            initialState = AnalyticsPlaybackState.STARTING
            sourceEpoch = value
        } else collector.source(content)
    }

    private fun stateFor(value: Long, state: AnalyticsPlaybackState) = synchronized(lock) {
        if (!enabled || !foreground) return@synchronized
        // While a source is pending for this epoch, each new state overwrites initialState so that
        // the replay reports only the newest one.
        if (sourceEpoch == value) {
            initialState = state
        } else withEpoch(value) { collector.state(state) }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun source(content: AnalyticsContent?) = sourceFor(0, content)

    override fun state(state: AnalyticsPlaybackState) = stateFor(0, state)

    // Unlike the epoch-bound observers, this checks only that some session exists, not which epoch
    // it has.
    override fun firstFrame() = synchronized(lock) { if (enabled && owner != null) collector.firstFrame() }

    override fun error(code: String) = synchronized(lock) { if (enabled && owner != null) collector.playbackError(code) }

    override fun stop(reason: String) = synchronized(lock) {
        initialSource = null
        if (enabled) collector.stop(reason)
    }

    fun guideSample(accessId: Long, ms: Long) = synchronized(lock) {
        if (enabled) collector.guideSample(accessId, ms)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun pulse() {
        val attempted = synchronized(lock) {
            if (!enabled || pulsing) return
            pulsing = true
            true
        }
        try {
            // A grant that throws counts as no grant, which ends the session below.
            val observed = try { grant() } catch (_: Exception) { null }
            val batch = synchronized(lock) {
                if (!enabled) return
                // Any owner change, including to or from null, opens a new session, applies the
                // foreground flag again and replays a pending source whose epoch matches; with a
                // grant present, the pending source is cleared even when it was not replayed.
                if (observed?.owner != owner) {
                    collector.session(observed?.owner)
                    owner = observed?.owner
                    revision = observed?.revision
                    epoch = observed?.epoch
                    collector.foreground(foreground)
                    if (observed != null && sourceEpoch == observed.epoch) initialSource?.let {
                        collector.source(it)
                        collector.state(initialState)
                    }
                    if (observed != null) {
                        initialSource = null
                        sourceEpoch = null
                    }
                    if (!foreground) collector.close()
                } else if (observed != null && revision != observed.revision) {
                    revision = observed.revision
                    collector.credentialChanged()
                }
                // A batch is polled only when a grant exists; a null batch ends the pulse.
                observed?.let { collector.poll() ?: return }
            } ?: return
            // The grant is read again so the request is sent with the current bearer.
            val sending = try { grant() } catch (_: Exception) { null }
            // observed is not null here because a batch is produced only after a grant was seen.
            // If the owner changed since the poll, the batch is completed as a 401 failure and
            // never sent.
            if (sending == null || sending.owner != observed!!.owner) {
                synchronized(lock) {
                    collector.session(null)
                    owner = null
                    revision = null
                    collector.complete(batch, AnalyticsResult.Failure(401))
                }
                return
            }
            val result = try {
                send(sending.bearer, batch)
            } catch (_: Exception) {
                AnalyticsResult.Failure()
            }
            // Only a 401 with one of these two codes counts as an auth rejection; every other
            // result is completed normally.
            val authRejected = result is AnalyticsResult.Failure && result.status == 401 && result.code in setOf("access_expired", "invalid_access")
            val recoveryAdmitted = synchronized(lock) {
                enabled && owner == observed.owner && authRejected && collector.beginAuthRecovery(batch)
            }
            // Recovery only runs while the rejected credential is still the current one.
            if (recoveryAdmitted) {
                val current = try { grant() } catch (_: Exception) { null }
                val stillOwned = synchronized(lock) { enabled && owner == observed.owner }
                // recover runs only if the grant still has the owner and revision used to send;
                // for example, sent with revision 3 and now at 4 means the credential already
                // changed, so it is skipped.
                if (stillOwned && current != null && current.owner == sending.owner && current.revision == sending.revision) try {
                    recover(sending)
                } catch (_: Exception) {
                }
            }
            val followUp = try { grant() } catch (_: Exception) { null }
            synchronized(lock) {
                // Even when the owner no longer matches and the session ends, the batch is still
                // completed below.
                if (!enabled || followUp?.owner != observed.owner) {
                    collector.session(null)
                    owner = null
                    revision = null
                }
                // For example, a send with revision 3 and a follow-up grant at 4 counts as
                // recovered. The collector is then asked to retry with any retryAfterMs, and the
                // batch completes with the original failure if it declines.
                val recovered = recoveryAdmitted && enabled && followUp?.owner == sending.owner && followUp.revision > sending.revision
                if (recovered) revision = followUp.revision
                if (recovered && !collector.retryAfterAuthRecovery(batch, (result as? AnalyticsResult.Failure)?.retryAfterMs)) {
                    collector.complete(batch, result)
                } else if (!recovered) collector.complete(batch, result)
            }
        } finally {
            // Runs on every return inside the try as well, so an early exit never blocks later
            // pulses.
            if (attempted) synchronized(lock) { pulsing = false }
        }
    }
}
