/*
 * Contract for structured EPG diagnostics that emit stage events tagged with a scope and an
 * optional channel, attempt id and field map. History targeting and timestamp withholding default
 * to no-ops, so an implementation must supply only enabled, nextAttemptId and emit.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant
import java.time.LocalDate

interface EpgDiagnostics {
    val enabled: Boolean

    fun nextAttemptId(): Long

    fun emit(
        scope: EpgScope,
        stage: String,
        channelId: String? = null,
        attemptId: Long? = null,
        fields: Map<String, Any?> = emptyMap(),
    )

    fun isHistoryTarget(scope: EpgScope, channelId: String, date: LocalDate): Boolean = false

    fun targetHistory(scope: EpgScope, channelId: String, date: LocalDate) = Unit

    fun withholdTimestamp(value: Instant) = Unit

    companion object {
        val NONE: EpgDiagnostics = object : EpgDiagnostics {
            override val enabled: Boolean = false
            override fun nextAttemptId(): Long = 0
            override fun emit(
                scope: EpgScope,
                stage: String,
                channelId: String?,
                attemptId: Long?,
                fields: Map<String, Any?>,
            ) = Unit
        }

        /**
         * When disabled, the shared NONE instance is returned; it discards every event and always
         * hands out attempt id 0.
         */
        fun create(enabled: Boolean, sink: (String) -> Unit): EpgDiagnostics =
            if (enabled) SafeEpgDiagnostics(sink) else NONE
    }
}
