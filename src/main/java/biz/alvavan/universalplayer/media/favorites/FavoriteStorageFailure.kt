/*
 * Exception with a fixed message for when favorite state storage is unavailable.
 */
package biz.alvavan.universalplayer.media.favorites

class FavoriteStorageFailure : Exception("Favorite state storage unavailable")
