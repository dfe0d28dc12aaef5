/*
 * Names an EPG source and generation; construction throws unless the source has 1 to 256
 * non-control characters and the generation is positive.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgSourceStamp(
    val source: String,
    val generation: Long,
) {
    init {
        require(source.length in 1..256)
        require(source.none(Char::isISOControl))
        require(generation > 0L)
    }

    companion object {
        const val LEGACY_STALKER_SOURCE = "stalker_epg_request_zone_v1:UTC"
    }
}
