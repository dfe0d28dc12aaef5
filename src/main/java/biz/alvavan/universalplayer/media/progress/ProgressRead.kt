/*
 * What ProgressRemote.read returns: a snapshot together with its namespace.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressRead(
    val namespace: String,
    val progress: ProgressSnapshot,
)
