/*
 * Stand-in for androidx.media3.common.util.Log and UnstableApi (Media3, which no registry here
 * serves). The stand-in player logs nothing, so the level changes nothing.
 */
package androidx.media3.common.util

object Log {
    const val LOG_LEVEL_OFF = Int.MAX_VALUE

    @JvmStatic
    fun setLogLevel(logLevel: Int) = Unit
}

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
