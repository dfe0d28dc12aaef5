/*
 * A closed set of live-channel outcomes, where Locked carries the matching rules and
 * MembershipRequired carries the category ids.
 */
package biz.alvavan.universalplayer.parental

sealed class LiveParentalDecision {
    object Allowed : LiveParentalDecision()
    data class Locked(val rules: Set<ParentalRule>) : LiveParentalDecision()
    object Unavailable : LiveParentalDecision()
    data class MembershipRequired(val categoryIds: Set<String>) : LiveParentalDecision()
    object ProjectionRequired : LiveParentalDecision()
    object SourceChanged : LiveParentalDecision()
}
