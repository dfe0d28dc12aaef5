/*
 * Declares the hook that receives incomplete history pages for diagnostics.
 */
package biz.alvavan.universalplayer.media.epg

internal interface RejectedHistoryInspector {
    /** Inspects a history page that was found to be incomplete. */
    fun inspectIncomplete(input: RejectedHistoryInput)
}
