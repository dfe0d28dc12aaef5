/*
 * A channel's catchup flag, day count and epoch-second expiry, each nullable.
 */
package biz.alvavan.universalplayer.media.epg

data class EpgCatchupCapability(
    val channelId: String,
    val hasCatchup: Boolean?,
    val catchupDays: Int?,
    val expiresAtEpochSeconds: Long?,
)
