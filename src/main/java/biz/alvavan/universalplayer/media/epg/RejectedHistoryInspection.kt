/*
 * Forwards an incomplete history page only when tracing is enabled, the date is known, the channel
 * is the traced one and the scope uses the Stalker protocol. Diagnostics that are not a
 * RejectedHistoryInspector receive nothing.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol

import java.time.LocalDate

import org.json.JSONArray

internal fun EpgTraceContext.inspectIncompleteHistory(
    channel: String,
    date: LocalDate?,
    cursor: EpgHistoryCursor,
    total: Int,
    size: Int,
    rows: JSONArray,
    fingerprint: String,
    secrets: List<String>,
) {
    if (!enabled || date == null || channelId != channel || scope.protocol != MediaProtocol.STALKER) return
    // Exceptions are swallowed, so a failing inspector never reaches the caller.
    try {
        (diagnostics as? RejectedHistoryInspector)?.inspectIncomplete(
            RejectedHistoryInput(
                scope, channel, date, attemptId, cursor, total, size, rows, fingerprint, secrets,
            )
        )
    } catch (error: Exception) {
        // Diagnostic failures are ignored.
    }
}
