/*
 * One selectable track: its group and index within it, its type, and the attributes used for
 * labels and selection.
 */
package biz.alvavan.universalplayer.media.player

import androidx.media3.common.TrackGroup

data class PlaybackTrackOption(
    val group: TrackGroup,
    val index: Int,
    val type: Int,
    val language: String?,
    val label: String?,
    val selected: Boolean,
    val forced: Boolean,
    val captions: Boolean,
    val descriptive: Boolean,
    val channels: Int?,
)
