package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.media.epg.EpgEvent

/** Estado de EPG de um canal. */
data class ChannelEpgState(
    val status: ChannelEpgStatus = ChannelEpgStatus.IDLE,
    val events: List<EpgEvent> = emptyList(),
    val sourceHorizon: EpgHorizon? = null
)
