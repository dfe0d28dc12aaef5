/*
 * One page of support messages, oldest first, with the summary sent alongside it. hasMore means
 * more messages exist in the direction of travel.
 */
package biz.alvavan.universalplayer.api

class SupportPage(
    val summary: SupportSummary,
    val messages: List<SupportMessage>,
    val hasMore: Boolean,
)
