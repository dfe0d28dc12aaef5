/*
 * Holds a host string plus flags recording whether a username and password are present, without
 * storing either credential value.
 */
package biz.alvavan.universalplayer.api

data class XtreamSummary(
    val baseUrlHost: String,
    val usernamePresent: Boolean,
    val passwordPresent: Boolean,
)
