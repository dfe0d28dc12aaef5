/*
 * Predicate that asks the adapter whether a library artwork url is allowed.
 */
package biz.alvavan.universalplayer.media.live

private class ArtworkAllowedFilter(private val adapter: StalkerLiveAdapter) : (String) -> Boolean {
    override fun invoke(url: String) = adapter.libraryArtworkAllowed(url)
}
