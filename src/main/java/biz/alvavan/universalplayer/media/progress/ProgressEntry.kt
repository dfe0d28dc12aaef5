/*
 * Bundles one item's progress state for a run and namespace; sequences start at 1 and entries
 * start unconflicted.
 */
package biz.alvavan.universalplayer.media.progress

data class ProgressEntry(
    val item: ProgressItem,
    val run: String,
    val namespace: String,
    val server: ProgressSnapshot? = null,
    val start: ProgressStart? = null,
    val pending: ProgressMutation? = null,
    val latest: ProgressSample? = null,
    val nextSequence: Long = 1L,
    val conflicted: Boolean = false,
)
