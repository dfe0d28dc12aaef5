/*
 * Decides whether a finished, archive-marked event on the given channel can be replayed. A null
 * archivesAnnounced still allows it, and only false blocks it.
 */
package biz.alvavan.universalplayer.media.epg

import java.time.Instant

internal object StalkerReplayPolicy {
    fun usableId(id:String?)=id?.let{Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}").matches(it)&&".." !in it}==true
    fun eligible(event:EpgEvent,channelId:String,archivesAnnounced:Boolean?,now:Instant)=event.channelId==channelId &&
        archivesAnnounced!=false&&event.markArchive==true&&usableId(event.eventId)&&
        event.startInstant.epochSecond>0&&event.endInstant>event.startInstant&&
        event.endInstant<=now
}
