package biz.alvavan.universalplayer.media.library

import android.os.Parcelable

/**
 * Saved focus targets, list positions and native view states, each keyed by scope.
 */
data class LibraryFocusSnapshot(
    val targets: Map<String, String> = emptyMap(),
    val lists: Map<String, LibraryListPosition> = emptyMap(),
    val nativeStates: Map<String, Parcelable> = emptyMap(),
)
