/*
 * Records demand for a library window at a position, scoped by namespace, kind and optional
 * category id.
 */
package biz.alvavan.universalplayer.media.library

internal data class LibraryWindowDemand(
    val namespace: String,
    val kind: LibraryKind,
    val categoryId: String?,
    val position: Int
) {
    /**
     * Position is not compared; a null categoryId also matches a state whose category is null.
     */
    fun matches(namespace: String, state: LibraryController.State?): Boolean =
        this.namespace == namespace &&
            state != null &&
            state.kind == kind &&
            state.category?.id == categoryId &&
            state.details == null
}
