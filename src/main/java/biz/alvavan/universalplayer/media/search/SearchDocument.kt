/*
 * Validates a search record when it is built, so any bad field throws IllegalArgumentException.
 * Identifiers and the title are capped at 512 characters, and the year is capped at 16.
 */
package biz.alvavan.universalplayer.media.search

/** Bounded source record. */
data class SearchDocument(
    val kind: SearchKind,
    val providerId: String,
    val categoryId: String,
    val title: String,
    val year: String? = null,
    val artworkKey: String? = null,
) {
    init {
        // Rejecting "://" keeps URLs out of ids; categoryId, unlike providerId, may be empty.
        require(providerId.isNotBlank() && providerId.length <= 512 && "://" !in providerId)
        require(categoryId.length <= 512 && "://" !in categoryId)
        require(title.isNotBlank() && title.length <= 512)
        require(year == null || year.length <= 16)
        require(artworkKey == null || (artworkKey.length <= 256 && "://" !in artworkKey))
    }

    /**
     * Unlike resultKey, this key carries no length prefix, so a providerId containing colons can
     * produce the same key as another kind and id.
     */
    val key: String get() = "${kind.name}:$providerId"
    override fun toString(): String = "SearchDocument(kind=$kind, title=[redacted], providerId=[redacted])"
}
