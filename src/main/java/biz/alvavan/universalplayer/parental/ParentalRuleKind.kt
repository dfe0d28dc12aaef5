/*
 * Lists the four kinds of target a ParentalRule can name.
 */
package biz.alvavan.universalplayer.parental

enum class ParentalRuleKind { CATEGORY, CHANNEL, MOVIE_CATEGORY, MOVIE }
