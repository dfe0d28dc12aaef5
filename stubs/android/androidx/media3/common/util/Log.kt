/*
 * Stand-in for androidx.media3.common.util.Log and UnstableApi (Media3, which no registry here
 * serves). The stand-in player logs nothing, so the level is only kept.
 */
package androidx.media3.common.util

object Log {
    const val LOG_LEVEL_OFF = Int.MAX_VALUE

    @Volatile
    var logLevel = 0
        private set

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        this.logLevel = logLevel
    }
}

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
