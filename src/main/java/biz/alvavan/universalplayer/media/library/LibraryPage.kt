/*
 * Holds one page of library items with paging data; provider total and item count default to the
 * page's own total and list size.
 */
package biz.alvavan.universalplayer.media.library

data class LibraryPage(
    val items: List<LibraryItem>,
    val nextPage: Int?,
    val totalItems: Int? = null,
    val providerPage: Int? = null,
    val providerTotalItems: Int? = totalItems,
    val providerMaxPageItems: Int? = null,
    val providerItemCount: Int = items.size,
    val relatedPages: List<LibraryRelatedPage> = emptyList()
)
