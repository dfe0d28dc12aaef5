/*
 * The server's acknowledgement of a sent support message.
 */
package biz.alvavan.universalplayer.api

class SupportReceipt(
    val conversationId: Long,
    val messageId: Long,
)
