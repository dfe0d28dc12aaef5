/*
 * Binds a diagnostics sink to one scope, attempt and optional channel, so callers emit trace
 * stages without repeating those identifiers.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

internal class EpgTraceContext(
    val diagnostics: EpgDiagnostics,
    val scope: EpgScope,
    val attemptId: Long,
    val channelId: String?,
) {
    val enabled: Boolean
        get() = diagnostics.enabled

    /**
     * Fields default to empty; scope, channel and attempt always come from this context.
     */
    fun emit(stage: String, fields: Map<String, Any?> = emptyMap()) {
        diagnostics.emit(scope, stage, channelId, attemptId, fields)
    }

    fun withholdTimestamp(value: Instant) {
        diagnostics.withholdTimestamp(value)
    }
}
