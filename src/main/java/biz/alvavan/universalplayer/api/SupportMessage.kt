/*
 * One message of the support conversation, from the member or from support.
 */
package biz.alvavan.universalplayer.api

data class SupportMessage(
    val id: Long,
    val fromSupport: Boolean,
    val text: String,
    val createdAt: String,
    val hasAttachment: Boolean,
    val isAutoReply: Boolean,
    val read: Boolean,
)
