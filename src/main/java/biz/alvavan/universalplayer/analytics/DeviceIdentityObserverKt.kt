/*
 * Builds a device-identity observer tied to the session controller. Identify calls run on a single
 * background daemon thread. Each call takes a grant from the current analytics session and may
 * re-read grants or ask the controller to recover a session by epoch and revision. It can also
 * read the Android ID and the app's signer hash. Every state change with loggedIn true triggers
 * sessionChanged.
 */
package biz.alvavan.universalplayer.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

import biz.alvavan.universalplayer.session.SessionController

import java.security.MessageDigest
import java.util.concurrent.Executors

internal fun androidDeviceIdentity(context: Context, controller: SessionController): DeviceIdentityObserver {
    val client = DeviceIdentityClient("https://player-backend.example/cartadmin")
    // Each task lowers its own thread to background priority before running, and the daemon flag
    // keeps this worker from holding the process open.
    val executor = Executors.newSingleThreadExecutor { task ->
        Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); task.run() }, "member-device-identity").apply { isDaemon = true }
    }
    val observer = DeviceIdentityObserver(
        executor,
        { controller.androidDeviceIdentityGrant() },
        { grant -> client.identify(grant, { controller.androidDeviceIdentityGrant() }, { current -> controller.recoverAnalyticsSession(current.epoch, current.revision) }, { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }, { context.installedSigner() }) },
    )
    controller.observe { state -> if (state.loggedIn) observer.sessionChanged() }
    return observer
}

// Yields no grant when the account epoch changed while the session was being read.
private fun SessionController.androidDeviceIdentityGrant(): AnalyticsGrant? {
    // The epoch is read before and after the snapshot, so a grant never pairs one account's
    // session with another epoch: epoch 4 then 5 yields null, while 4 both times with id abc
    // yields key 4:abc.
    val epoch = accountEpoch()
    if (!state.loggedIn) return null
    val session = analyticsSessionSnapshot() ?: return null
    val id = session.sessionId ?: return null
    return if (epoch == accountEpoch()) AnalyticsGrant("$epoch:$id", session.generation, session.accessToken, epoch) else null
}

// Hex SHA-256 of the APK's signing certificate, or null unless there is exactly one signer.
private fun Context.installedSigner(): String? {
    @Suppress("DEPRECATION")
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val packageInfo = packageManager.getPackageInfo(packageName, flags)
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo?.apkContentsSigners
    else @Suppress("DEPRECATION") packageInfo.signatures
    // Zero or several signers give null rather than an arbitrary pick.
    val signer = signers?.singleOrNull() ?: return null
    return DeviceIdentityClient.hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()))
}
