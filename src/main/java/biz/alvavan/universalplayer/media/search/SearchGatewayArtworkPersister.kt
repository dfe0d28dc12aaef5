/*
 * Adapts SearchGateway.persistArtwork into a function value and passes each artwork map straight
 * through to the gateway unchanged.
 */
package biz.alvavan.universalplayer.media.search

import biz.alvavan.universalplayer.media.library.LibraryPrivateIdentity

internal class SearchGatewayArtworkPersister(
    private val gateway: SearchGateway,
) : (Map<String, LibraryPrivateIdentity>) -> Unit {
    override fun invoke(artwork: Map<String, LibraryPrivateIdentity>) = gateway.persistArtwork(artwork)
}
