/*
 * Defines the diagnostics entry point for Stalker EPG times. providerContext records a provider
 * payload with its secrets, and batch hands out a StalkerEpgTimeBatch for each endpoint. create
 * returns SafeStalkerEpgTimeDiagnostics writing to the sink when enabled, and otherwise the shared
 * NONE. NONE reports enabled as false, and its batch is StalkerEpgTimeBatch.NONE.
 */
package biz.alvavan.universalplayer.media.epg

import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime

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

/*
 * Classifies a raw EPG time string by its format, yielding an Instant only when the string fixes
 * an absolute moment.
 */
/**
 * Unmatched formats, out-of-range numbers and parse failures all give null. Zone-less values are
 * parsed only to validate them, so their Instant is null.
 */
internal fun rawTime(v:String):Pair<String,Instant?>? = try {
    when{
        Regex("[0-9]{9,13}").matches(v)->{
            val n=v.toLong()
            when{
                // For example, 1700000000 falls in the seconds range, while 1700000000000 misses
                // it and is tried as milliseconds.
                n in 946684800L until 7258118401L->"epoch_seconds" to Instant.ofEpochSecond(n)
                n in 946684800000L until 7258118400001L->"epoch_milliseconds" to Instant.ofEpochMilli(n)
                else->null
            }
        }
        Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?(?:Z|[+-]\\d{2}:?\\d{2})").matches(v)->
            "datetime_explicit_offset" to OffsetDateTime.parse(v.replace(' ','T').replace(Regex("([+-]\\d{2})(\\d{2})$"),"$1:$2")).toInstant()
        Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?").matches(v)->
            LocalDateTime.parse(v.replace(' ','T')).let{"datetime_without_timezone" to null}
        Regex("\\d{2}:\\d{2}(?::\\d{2})?").matches(v)->
            LocalTime.parse(v).let{"time_only_without_date_or_zone" to null}
        else->null
    }
} catch (e: Exception) { null }

internal fun sha256(value:String):String=MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString(""){"%02x".format(it)}
@JvmName("sha256Of") internal fun String.sha256():String=sha256(this)
