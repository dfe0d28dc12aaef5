/*
 * Packages XtreamLibraryAdapter.clean with a fixed receiver as a Function2<Any, Int, String>, so
 * it can be passed on as a plain function.
 */
package biz.alvavan.universalplayer.media.library

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreItemNestedCleanReference(receiver: Any?) :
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
        // No type check happens at construction, so a wrong receiver fails here on the first
        // invocation.
        return (this.receiver as XtreamLibraryAdapter).clean(source, argument)
    }
}
