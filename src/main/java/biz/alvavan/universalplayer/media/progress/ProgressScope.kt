/*
 * Identifies whose progress is stored; construction throws on a blank principal or a non-positive
 * accessId, and toString hides the principal.
 */
package biz.alvavan.universalplayer.media.progress

/** Opaque account and media-access scope. */
data class ProgressScope(val principal: String, val accessId: Long) {
    init {
        require(principal.isNotBlank() && accessId > 0L)
    }

    override fun toString(): String = "ProgressScope(accessId=$accessId, principal=[redacted])"
}
