/*
 * Names the endpoint a diagnostic concerns; wire is its printed label.
 */
package biz.alvavan.universalplayer.media.favorites

enum class FavoriteEndpoint(val wire: String) {
    LIST("state-favorites"),
    SET("state-favorite-set"),
    LOCAL("local"),
}
