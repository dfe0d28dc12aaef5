/*
 * An exception wrapping a FavoriteDiagnostic, with its displayLine() text as the message.
 */
package biz.alvavan.universalplayer.media.favorites

class FavoriteRemoteFailure(val diagnostic: FavoriteDiagnostic) : Exception(diagnostic.displayLine())
