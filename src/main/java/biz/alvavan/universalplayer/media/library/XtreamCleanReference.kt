/*
 * Exposes XtreamLibraryAdapter.clean, bound to a receiver, as a (Any, Int) -> String function
 * value.
 */
package biz.alvavan.universalplayer.media.library

import kotlin.jvm.internal.FunctionReferenceImpl

internal class XtreamCleanReference(receiver: Any?) :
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
        // A receiver that is not an XtreamLibraryAdapter throws ClassCastException here, on the
        // first call, not when the object is constructed.
        return (this.receiver as XtreamLibraryAdapter).clean(source, argument)
    }
}
