/*
 * Playback choices that availableEpgProgramActions may offer for a program.
 */
package biz.alvavan.universalplayer.media.epg

/** Actions offered by a guide program. */
enum class EpgProgramAction {
    WATCH_LIVE,
    WATCH_FROM_START,
    WATCH_REPLAY,
}
