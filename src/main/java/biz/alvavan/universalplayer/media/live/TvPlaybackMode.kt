/*
 * Mode carried with each playback start, as in ResolveProgrammeTask.
 */
package biz.alvavan.universalplayer.media.live

enum class TvPlaybackMode { LIVE, ARCHIVE, START_OVER }
