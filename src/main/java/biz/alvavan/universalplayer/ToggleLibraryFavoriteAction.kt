/*
 * Action that calls toggleLibraryPlayerFavorite on the held activity each time.
 */
package biz.alvavan.universalplayer

internal class ToggleLibraryFavoriteAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.toggleLibraryPlayerFavorite()
}
