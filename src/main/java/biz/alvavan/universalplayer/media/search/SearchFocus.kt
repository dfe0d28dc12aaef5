/*
 * Names whether the menu, the input or the results hold focus.
 */
package biz.alvavan.universalplayer.media.search

enum class SearchFocus {
    MENU,
    INPUT,
    RESULT,
}
