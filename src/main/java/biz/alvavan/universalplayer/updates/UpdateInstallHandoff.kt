/*
 * Tracks a downloaded update on its way to the installer. downloaded stores the release and file
 * and resets every flag, the permission calls mark a wait for install sources, and
 * installerLaunched drops the ready pair. Deferring is allowed only for releases that are not
 * forced and withdraws approval, while approving clears any deferral.
 */
package biz.alvavan.universalplayer.updates

import java.io.File

internal class UpdateInstallHandoff {
    var ready: Pair<DebugRelease, File>? = null
        private set
    var awaitingSources = false
        private set
    var installerOpen = false
        private set
    var readyDeferred = false
        private set
    var installationApproved = false
        private set

    fun downloaded(release: DebugRelease, file: File) {
        clear()
        ready = release to file
    }

    fun permissionRequested() {
        check(ready != null)
        awaitingSources = true
    }

    fun deferReady() {
        // This throws when nothing is ready, because null is not equal to false.
        check(ready?.first?.forceUpdate == false)
        readyDeferred = true
        installationApproved = false
    }

    fun offerReady() {
        readyDeferred = false
    }

    fun approveInstallation() {
        check(ready != null)
        installationApproved = true
        readyDeferred = false
    }

    /**
     * A forced release is offered even when deferred, and with nothing ready the result is false.
     */
    fun shouldOfferReady(): Boolean = ready?.let { it.first.forceUpdate || !readyDeferred } == true

    fun permissionReturned() {
        awaitingSources = false
    }

    fun installerLaunched() {
        clear()
        installerOpen = true
    }

    fun installerReturned() {
        installerOpen = false
    }

    fun clear() {
        ready = null
        awaitingSources = false
        installerOpen = false
        readyDeferred = false
        installationApproved = false
    }
}
