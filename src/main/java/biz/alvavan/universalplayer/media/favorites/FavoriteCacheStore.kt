/*
 * Loads and saves a FavoriteCache per FavoriteScope; load may also fail when a required security
 * algorithm is unavailable.
 */
package biz.alvavan.universalplayer.media.favorites

import java.security.NoSuchAlgorithmException

internal interface FavoriteCacheStore {
    @Throws(FavoriteStorageFailure::class, NoSuchAlgorithmException::class)
    fun load(scope: FavoriteScope): FavoriteCache

    @Throws(FavoriteStorageFailure::class)
    fun save(scope: FavoriteScope, cache: FavoriteCache)
}
