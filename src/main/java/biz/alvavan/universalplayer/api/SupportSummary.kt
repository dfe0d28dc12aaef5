/*
 * Whether support is available, the member's conversation if one exists, and its unread count.
 */
package biz.alvavan.universalplayer.api

data class SupportSummary(
    val available: Boolean,
    val conversationId: Long?,
    val unread: Int,
)
