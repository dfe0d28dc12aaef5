/*
 * Stand-in for androidx.media3.common.MediaItem and AudioAttributes (Media3, which no registry here
 * serves), built through their Builders. The item keeps its URI; the stand-in player has no audio
 * output, so the attributes keep nothing.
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

class AudioAttributes private constructor() {
    class Builder {
        fun setUsage(usage: Int): Builder = this
        fun setContentType(contentType: Int): Builder = this
        fun build(): AudioAttributes = AudioAttributes()
    }
}
