/*
 * Carries one incomplete history page, with its scope, channel, date, attempt, cursor, counts,
 * fingerprint and secrets, to a RejectedHistoryInspector.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.LocalDate

import org.json.JSONArray

data class RejectedHistoryInput(
    val scope: EpgScope,
    val channel: String,
    val date: LocalDate,
    val attempt: Long,
    val cursor: EpgHistoryCursor,
    val total: Int,
    val size: Int,
    val rows: JSONArray,
    val fingerprint: String,
    val secrets: List<String>,
)
