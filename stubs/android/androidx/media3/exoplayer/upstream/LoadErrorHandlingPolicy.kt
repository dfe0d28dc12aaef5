/*
 * Stand-in for androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy and
 * DefaultLoadErrorHandlingPolicy (Media3, which no registry here serves): how long the stand-in
 * player waits before it loads a failed source again, C.TIME_UNSET meaning that the error is fatal.
 */
package androidx.media3.exoplayer.upstream

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import java.io.FileNotFoundException
import java.io.IOException

interface LoadErrorHandlingPolicy {
    fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long

    class LoadErrorInfo(val exception: IOException, val errorCount: Int)
}

open class DefaultLoadErrorHandlingPolicy(private val minimumLoadableRetryCount: Int) : LoadErrorHandlingPolicy {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long = when {
        loadErrorInfo.errorCount > minimumLoadableRetryCount -> C.TIME_UNSET
        loadErrorInfo.exception is HttpDataSource.InvalidResponseCodeException -> C.TIME_UNSET
        loadErrorInfo.exception is FileNotFoundException -> C.TIME_UNSET
        else -> minOf((loadErrorInfo.errorCount - 1) * 1_000L, 5_000L)
    }
}
