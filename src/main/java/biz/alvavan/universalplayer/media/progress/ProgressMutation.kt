/*
 * Carries one progress sample plus the identifiers ProgressRemote.write sends with it.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressMutation(
    val operationId: String,
    val baseRevision: String,
    val epoch: String,
    val sequence: Long,
    val sample: ProgressSample,
)
