/*
 * Passes a favorite string straight to the activity's openFavorite.
 */
package biz.alvavan.universalplayer

internal class FavoriteOpener(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(favorite: String) = activity.openFavorite(favorite)
}
