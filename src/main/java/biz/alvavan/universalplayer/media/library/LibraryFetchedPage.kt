/*
 * Records the result of fetching one provider page, and construction rejects inconsistent paging
 * values.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryFetchedPage(
    val providerPage: Int,
    val fetchedAtMillis: Long,
    val itemCount: Int,
    val providerTotal: Long?,
    val providerMaxPageItems: Int?,
    val nextPage: Int?,
    val complete: Boolean,
) {
    init {
        require(providerPage >= 0)
        require(itemCount >= 0)
        require(providerTotal == null || providerTotal >= 0)
        require(providerMaxPageItems == null || providerMaxPageItems > 0)
        require(nextPage == null || nextPage > providerPage)
        // A page is complete exactly when it has no next page; for example, page 2 with nextPage 3
        // must have complete set to false.
        require(complete == (nextPage == null))
    }
}
