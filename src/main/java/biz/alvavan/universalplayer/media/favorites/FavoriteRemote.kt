/*
 * Declares remote access to favorites: list reads pages by scope, kind and cursor, and set sends
 * one FavoriteOperation and returns its acknowledgement.
 */
package biz.alvavan.universalplayer.media.favorites

import java.io.UnsupportedEncodingException
import org.json.JSONException

internal interface FavoriteRemote {
    @Throws(FavoriteRemoteFailure::class, UnsupportedEncodingException::class)
    fun list(scope: FavoriteScope, kind: FavoriteKind, cursor: String?): FavoritePage

    @Throws(FavoriteRemoteFailure::class, JSONException::class)
    fun set(scope: FavoriteScope, operation: FavoriteOperation): FavoriteAck
}
