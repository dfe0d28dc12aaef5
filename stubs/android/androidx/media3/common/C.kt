/*
 * Stand-in for androidx.media3.common.C and MimeTypes (Media3, which no registry here serves):
 * the constants that the player code reads, with Media3's values.
 */
package androidx.media3.common

object C {
    const val RESULT_END_OF_INPUT = -1
    const val LENGTH_UNSET = -1
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val SELECTION_FLAG_DEFAULT = 1
    const val SELECTION_FLAG_FORCED = 2
    const val ROLE_FLAG_CAPTION = 64
    const val ROLE_FLAG_DESCRIBES_VIDEO = 512
}

object MimeTypes {
    const val APPLICATION_CEA608 = "application/cea-608"
    const val APPLICATION_CEA708 = "application/cea-708"
    const val TEXT_VTT = "text/vtt"
}
