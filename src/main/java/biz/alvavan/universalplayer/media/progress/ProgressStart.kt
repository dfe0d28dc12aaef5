/*
 * Pairs an operation identifier with its base revision and a replay flag.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressStart(val operationId: String, val baseRevision: String, val replay: Boolean)
