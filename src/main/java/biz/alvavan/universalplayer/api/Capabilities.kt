/*
 * Media feature flags; anyEnabled is true when at least one is set.
 */
package biz.alvavan.universalplayer.api

data class Capabilities(
    val live: Boolean, val epg: Boolean, val movies: Boolean, val series: Boolean, val catchup: Boolean
) {
    internal fun anyEnabled() = live || epg || movies || series || catchup
}
