/*
 * Receives the rows of one endpoint through observe, each with the channel, the possibly null
 * parsed event, the start and end field names chosen for it and the secrets to keep out of output.
 * finish takes no arguments. NONE ignores every call and is the batch handed out when diagnostics
 * are disabled.
 */
package biz.alvavan.universalplayer.media.epg

import org.json.JSONObject

interface StalkerEpgTimeBatch {
    fun observe(
        row: JSONObject,
        channelId: String,
        event: EpgEvent?,
        selectedStartField: String?,
        selectedEndField: String?,
        secrets: List<String>,
    )

    fun finish()

    companion object {
        val NONE: StalkerEpgTimeBatch =
            object : StalkerEpgTimeBatch {
                override fun observe(
                    row: JSONObject,
                    channelId: String,
                    event: EpgEvent?,
                    selectedStartField: String?,
                    selectedEndField: String?,
                    secrets: List<String>,
                ) = Unit

                override fun finish() = Unit
            }
    }
}
