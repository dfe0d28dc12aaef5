/*
 * Identifies a parental rule by kind and id, compared as values.
 */
package biz.alvavan.universalplayer.parental

data class ParentalRule(
    val kind: ParentalRuleKind,
    val id: String
)
