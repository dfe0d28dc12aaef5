/*
 * Presents clean on a captured XtreamLibraryAdapter receiver as a two-argument function returning
 * String, ready to pass where a lambda is expected.
 */
package biz.alvavan.universalplayer.media.library

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreEpisodesCleanReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        XtreamLibraryAdapter::class.java,
        "clean",
        "clean(Ljava/lang/Object;I)Ljava/lang/String;",
        0
    ),
    Function2<Any, Int, Any?> {

    override fun invoke(source: Any, argument: Int): String? {
        // The cast runs on every call, so a wrong receiver fails only when invoked.
        return (this.receiver as XtreamLibraryAdapter).clean(source, argument)
    }
}
