/*
 * A program entry whose start and end are kept as strings.
 */
package biz.alvavan.universalplayer.media.design

data class DesignProgram(val title: String, val start: String, val end: String, val description: String)
