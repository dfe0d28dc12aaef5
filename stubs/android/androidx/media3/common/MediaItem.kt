/*
 * Stand-in for androidx.media3.common.MediaItem and AudioAttributes (Media3, which no registry here
 * serves): built through their Builders, holding what was set.
 */
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(internal val uri: Uri?) {
    class Builder {
        private var uri: Uri? = null
        fun setUri(uri: Uri?): Builder = apply { this.uri = uri }
        fun build(): MediaItem = MediaItem(uri)
    }
}

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = 0
        private var contentType = 0
        fun setUsage(usage: Int): Builder = apply { this.usage = usage }
        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }
        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }
}
