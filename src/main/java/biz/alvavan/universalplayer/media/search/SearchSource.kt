/*
 * Identifies one indexed source. It is checked at construction: accessId and generation must be
 * positive, and the fingerprint must be exactly 64 lowercase hex characters. toString leaves the
 * fingerprint out.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.api.MediaProtocol

data class SearchSource(
    val accessId: Long,
    val protocol: MediaProtocol,
    val fingerprint: String,
    val generation: Long,
) {
    init {
        require(accessId > 0)
        require(generation > 0)
        require(Regex("[a-f0-9]{64}").matches(fingerprint))
    }

    override fun toString(): String =
        "SearchSource(accessId=$accessId, protocol=$protocol, generation=$generation, fingerprint=[redacted])"
}
