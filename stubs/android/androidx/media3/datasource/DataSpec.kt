/*
 * Stand-in for androidx.media3.datasource.DataSpec, TransferListener and HttpDataSource (Media3,
 * which no registry here serves): which bytes of which URI to open, and the HTTP status error.
 */
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C
import java.io.IOException

class DataSpec @JvmOverloads constructor(
    val uri: Uri,
    val position: Long = 0L,
    val length: Long = C.LENGTH_UNSET.toLong(),
) {
    class Builder {
        private var uri: Uri = Uri.EMPTY
        fun setUri(uri: Uri): Builder = apply { this.uri = uri }
        fun build(): DataSpec = DataSpec(uri)
    }
}

interface TransferListener

interface HttpDataSource : DataSource {
    class InvalidResponseCodeException(val responseCode: Int) : IOException("Response code: $responseCode")
}
