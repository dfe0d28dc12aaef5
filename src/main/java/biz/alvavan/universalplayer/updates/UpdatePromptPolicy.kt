/*
 * Shows update prompts only when safeHome holds, and then for forced releases, after a manual
 * request, or for a version code not yet offered; shown records that code and clears the request.
 */
package biz.alvavan.universalplayer.updates

class UpdatePromptPolicy {
    private var requestedManually = false
    private val offered = linkedSetOf<Int>()

    fun requestManually() {
        requestedManually = true
    }

    fun shouldShow(release: DebugRelease, safeHome: Boolean): Boolean =
        safeHome && (
            release.forceUpdate || requestedManually || release.versionCode !in offered
        )

    fun shown(release: DebugRelease) {
        offered += release.versionCode
        requestedManually = false
    }
}
