/*
 * Per-token sync progress: next page, rows seen, completion flag and timestamps, with
 * providerTotal and opaque defaulting to null.
 */
package biz.alvavan.universalplayer.media.library

data class LibrarySyncState(
    val token: LibrarySyncToken,
    val nextPage: Int,
    val rowsSeen: Long,
    val complete: Boolean,
    val updatedAtMillis: Long,
    val completedAtMillis: Long?,
    val providerTotal: Long? = null,
    val opaque: LibraryPrivateIdentity? = null
)
