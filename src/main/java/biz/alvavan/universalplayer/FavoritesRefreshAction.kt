/*
 * No-argument action that asks the favorites repository to refresh on each call.
 */
package biz.alvavan.universalplayer

import biz.alvavan.universalplayer.media.favorites.FavoritesRepository

internal class FavoritesRefreshAction(private val repository: FavoritesRepository) : () -> Unit {
    override fun invoke() = repository.refresh()
}
