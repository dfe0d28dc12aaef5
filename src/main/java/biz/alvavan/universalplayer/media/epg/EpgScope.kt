/*
 * Pairs an access id with a protocol; non-positive ids throw.
 */
package biz.alvavan.universalplayer.media.epg

import biz.alvavan.universalplayer.api.MediaProtocol

data class EpgScope(
    val accessId: Long,
    val protocol: MediaProtocol,
) {
    init { require(accessId > 0L) }
}
