/*
 * Mode carried with each playback start, as in RealLiveControllerExternalSyntheticLambda6.
 */
package biz.alvavan.universalplayer.media.live

enum class TvPlaybackMode { LIVE, ARCHIVE, START_OVER }
