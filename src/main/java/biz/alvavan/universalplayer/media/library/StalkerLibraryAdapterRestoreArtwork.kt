/*
 * Adapts a StalkerLiveAdapter, held as the bound receiver, into a one-argument predicate that
 * returns its libraryArtworkAllowed answer for a string.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.media.live.StalkerLiveAdapter
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class StalkerLibraryAdapterRestoreArtwork(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    StalkerLiveAdapter::class.java,
    "libraryArtworkAllowed",
    "libraryArtworkAllowed\$app(Ljava/lang/String;)Z",
    0
),
    Function1<String, Any?> {
    /**
     * The receiver is cast on every call, so a receiver of any other type throws
     * ClassCastException.
     */
    override fun invoke(url: String): Boolean =
        (receiver as StalkerLiveAdapter).libraryArtworkAllowed(
            url
        )
}
