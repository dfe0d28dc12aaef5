/*
 * Records which Stalker settings are present, without storing any of their values.
 */
package biz.alvavan.universalplayer.api

data class StalkerSummary(
    val portalPresent: Boolean,
    val macPresent: Boolean,
    val deviceId1Present: Boolean,
    val deviceId2Present: Boolean,
)
