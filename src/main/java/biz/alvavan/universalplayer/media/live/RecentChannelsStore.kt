/*
 * Contract for storing recent live channels; loading and recording work per scope, but clear takes
 * no scope.
 */
package biz.alvavan.universalplayer.media.live

interface RecentChannelsStore {
    fun load(scope: RecentChannelScope): List<RecentLiveChannel>
    fun record(scope: RecentChannelScope, channel: RecentLiveChannel)
    fun clear()
}
