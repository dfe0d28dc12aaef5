/*
 * Defines the diagnostics entry point for Stalker EPG times. providerContext records a provider
 * payload with its secrets, and batch hands out a StalkerEpgTimeBatch for each endpoint. create
 * returns SafeStalkerEpgTimeDiagnostics writing to the sink when enabled, and otherwise the shared
 * NONE. NONE reports enabled as false, and its batch is StalkerEpgTimeBatch.NONE.
 */
package biz.alvavan.universalplayer.media.epg

import org.json.JSONObject

interface StalkerEpgTimeDiagnostics {
    val enabled: Boolean

    fun providerContext(
        endpoint: String,
        payload: JSONObject,
        secrets: List<String>,
    )

    fun batch(endpoint: String): StalkerEpgTimeBatch

    /**
     * Returns the timezone comparison for a channel; none by default.
     */
    fun timezoneComparison(channelId: String) = StalkerEpgZoneComparison.NONE

    fun clear()

    companion object {
        val NONE: StalkerEpgTimeDiagnostics =
            object : StalkerEpgTimeDiagnostics {
                override val enabled = false

                override fun providerContext(
                    endpoint: String,
                    payload: JSONObject,
                    secrets: List<String>,
                ) = Unit

                override fun batch(endpoint: String): StalkerEpgTimeBatch = StalkerEpgTimeBatch.NONE

                override fun clear() = Unit
            }

        // The sink is used only on the enabled path; when disabled it is dropped and nothing is
        // ever written.
        fun create(
            enabled: Boolean,
            sink: (String) -> Unit,
        ): StalkerEpgTimeDiagnostics =
            if (enabled) {
                SafeStalkerEpgTimeDiagnostics(sink)
            } else {
                NONE
            }
    }
}
