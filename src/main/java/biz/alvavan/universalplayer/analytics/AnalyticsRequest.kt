/*
 * Three request shapes share an id and a session generation. Open carries an event UUID and an
 * app. Update and Close carry a run id, a sequence number and optional playback, and only Update
 * adds events and a foreground flag.
 */
package biz.alvavan.universalplayer.analytics

/**
 * Immutable request envelope. `toString()` is redacted so that request data
 * is never printed.
 */
sealed class AnalyticsRequest private constructor(
    val id: String,
    val sessionGeneration: Long
) {
    /**
     * The subclasses do not override this, so each of them also prints only this redacted form.
     */
    override fun toString(): String = "AnalyticsRequest([redacted])"

    /** Open request for [app], identified by [eventUuid]. */
    class Open(
        id: String,
        generation: Long,
        val eventUuid: String,
        val app: AnalyticsApp
    ) : AnalyticsRequest(id, generation)

    /** Update request at sequence [seq]. */
    class Update(
        id: String,
        generation: Long,
        val runId: String,
        val seq: Long,
        val foreground: Boolean,
        val playback: AnalyticsPlayback?,
        val events: List<AnalyticsEvent>
    ) : AnalyticsRequest(id, generation)

    /** Close request. */
    class Close(
        id: String,
        generation: Long,
        val runId: String,
        val seq: Long,
        val playback: AnalyticsPlayback?
    ) : AnalyticsRequest(id, generation)
}
