/*
 * A screen position to restore: access, section, optional category and channel, and mode.
 */
package biz.alvavan.universalplayer.ui

data class LastViewContext(
    val accessId: Long,
    val section: String,
    val categoryId: String?,
    val channelId: String?,
    val mode: String
)
