/*
 * Callback that hands each chosen SearchDocument to the activity's openSearchResult method.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.search.SearchDocument

internal class SearchResultOpener(private val activity: MainActivity) : (SearchDocument) -> Unit {
    override fun invoke(document: SearchDocument) = activity.openSearchResult(document)
}
