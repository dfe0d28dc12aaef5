/*
 * Callable that passes a chosen EPG event from the TV guide grid to screen.selectProgramme.
 */
package biz.alvavan.universalplayer.media.design

import biz.alvavan.universalplayer.media.epg.EpgEvent

internal class TvGuideGridSelectProgramme(private val screen: MediaDesignScreen) : (EpgEvent) -> Unit {
    override fun invoke(event: EpgEvent) {
        screen.selectProgramme(event)
    }
}
