/*
 * Bound function object that forwards (source, argument) to XtreamLibraryAdapter.clean on its
 * receiver and returns the String result.
 */
package biz.alvavan.universalplayer.media.library

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreItemCleanReference(receiver: Any?) :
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
        // The receiver is stored as Any?, so a mismatched type surfaces as ClassCastException only
        // on this call.
        return (this.receiver as XtreamLibraryAdapter).clean(source, argument)
    }
}
