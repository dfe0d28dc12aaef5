/*
 * Adapts a StalkerLibraryAdapter, held as the bound receiver, into a two-argument function that
 * forwards its value and Int to clean.
 */
package biz.alvavan.universalplayer.media.library

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class StalkerLibraryAdapterVerifyClean(
    receiver: Any?
) : FunctionReferenceImpl(
    2,
    receiver,
    StalkerLibraryAdapter::class.java,
    "clean",
    "clean(Ljava/lang/Object;I)Ljava/lang/String;",
    0
),
    Function2<Any?, Int, Any?> {
    /**
     * The receiver is cast on every call, so a receiver of any other type throws
     * ClassCastException.
     */
    override fun invoke(
        value: Any?,
        maximum: Int
    ): String? = (receiver as StalkerLibraryAdapter).clean(
        value,
        maximum
    )
}
