/*
 * Identifies a library source, rejecting non-positive ids or epochs and fingerprints that are not
 * 64 lowercase hex characters.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol

data class LibrarySource(
    val accessId: Long,
    val protocol: MediaProtocol,
    val fingerprint: String,
    val epoch: Long,
) {
    init {
        require(accessId > 0L && epoch > 0L && fingerprint.matches(Regex("[a-f0-9]{64}")))
    }
}
