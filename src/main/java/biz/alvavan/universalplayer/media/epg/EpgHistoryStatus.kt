/*
 * Load state for history fetching: idle, loading or error.
 */
package biz.alvavan.universalplayer.media.epg

enum class EpgHistoryStatus { IDLE, LOADING, ERROR }
