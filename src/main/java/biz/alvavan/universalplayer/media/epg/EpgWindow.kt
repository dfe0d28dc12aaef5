/*
 * A span of guide time, from start (inclusive) to end (exclusive).
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

data class EpgWindow(val start: Instant, val end: Instant)
