/*
 * Drives UpdateController end to end under Robolectric: a fake fetch answers from the served map,
 * publish writes the release JSON and registers what PackageManager reports for the saved archive,
 * and UpdatePrompt shows dialogs that the tests find and click. Both executors run work inline, so
 * a check or download has finished when the next line runs. The cases are an offer that passes
 * through the unknown-sources setting to the installer, refusal on a wrong digest or signer, a
 * forced release kept offline after a restart, and a short or non-200 download.
 */
package biz.alvavan.universalplayer.updates

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executor

// The installed app is version 6, signed by "signer-a". Robolectric can't read the signing block of
// a real APK (StrictJarFile is native there), so each test registers what PackageManager reports for
// the downloaded archive at the path the controller writes it to; AndroidApkVerifier runs as is.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateControllerTest {
    private val discovery = "https://updates.test/release.php"
    private val apkUrl = "https://updates.test/player.apk"
    private val apk = "an apk".toByteArray()
    /**
     * URL to body; a URL with no entry makes the fake fetch throw IOException, which is how a test
     * is offline.
     */
    private val served = mutableMapOf<String, ByteArray>()
    /**
     * Runs each task on the calling thread, so nothing is left pending before the assertions.
     */
    private val direct = Executor { it.run() }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signer("signer-a")
        served[apkUrl] = apk
    }

    /**
     * The fake fetch ignores its third argument and reports the body size as the content length
     * with status 200.
     */
    private fun controller() = UpdateController(activity, direct, direct, { url, cancellation, _ ->
        cancellation.check()
        val body = served[url] ?: throw IOException("offline")
        UpdateHttpResponse(200, body.size.toLong(), ByteArrayInputStream(body))
    }, discovery).also { it.listener = UpdatePrompt(activity, it) }

    /**
     * Signatures built from the same name compare equal, so "signer-a" matches the installed app
     * and any other name does not.
     */
    private fun signer(name: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(name.toByteArray()))) }

    /**
     * Version 6 is installed, so 7 is newer and 6 is not. The digest of sha is published; bytes
     * other than apk give a digest the download cannot match. The archive info applies only if the
     * controller saves to cache/updates/update.apk.
     */
    private fun publish(code: Int, forced: Boolean = false, sha: ByteArray = apk, signer: String = "signer-a") {
        // Lowercase hex, two digits per byte, so byte 0x0a becomes "0a".
        val hex = MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) }
        served[discovery] = """{"channel":"official","version_code":$code,"version_name":"1.0.$code",
            "apk_url":"$apkUrl","sha256":"$hex","force_update":$forced,"notes_fr":"Guide plus rapide",
            "notes_en":"Faster guide","published_at":"2025-05-01T10:00:00Z"}""".toByteArray()
        shadowOf(activity.packageManager).setPackageArchiveInfo(
            File(activity.cacheDir, "updates/update.apk").absolutePath,
            PackageInfo().apply {
                packageName = activity.packageName
                longVersionCode = code.toLong()
                signingInfo = signer(signer)
            },
        )
    }

    /**
     * Only a dialog still showing counts, so a dismissed prompt gives null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Runs what the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerReleaseIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        publish(7)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val updates = controller()
        updates.check(manual = false)
        val offer = dialog()!!
        assertEquals("Update available", shadowOf(offer).title)
        assertTrue(shadowOf(offer).message.contains("Faster guide"))
        press(offer, DialogInterface.BUTTON_POSITIVE)

        // This app may not request installs yet: the user is sent to the setting first.
        val sources = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.action)
        assertEquals("package:${activity.packageName}", sources.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Back from the setting with the permission granted, resume is expected to go on to the
        // installer.
        updates.resume()

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://${activity.packageName}.updates/updates/update.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun nothingNewerIsOfferedAndAnApkThatDoesNotMatchIsRefused() {
        publish(6)
        val updates = controller()
        updates.check(manual = true)
        assertNull(dialog())
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // One controller goes through both refusals, a wrong digest then a wrong signer; each must
        // end in the failure toast, no started activity and no file left in the cache.
        for (refused in listOf({ publish(7, sha = "another apk".toByteArray()) }, { publish(7, signer = "signer-b") })) {
            refused()
            updates.check(manual = true)
            press(dialog()!!, DialogInterface.BUTTON_POSITIVE)
            assertEquals("The update failed", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(File(activity.cacheDir, "updates/update.apk").exists())
        }
    }

    @Test
    fun forcedReleaseIsKeptAcrossARestartAndCannotBeDeferred() {
        publish(7, forced = true)
        controller().check(manual = false)
        dialog()!!.dismiss()

        served.remove(discovery) // the restarted app is offline
        // A new controller stands for the restarted app; with discovery gone it is expected to
        // show the forced release kept from the first run.
        val restarted = controller()
        restarted.check(manual = false)
        val required = dialog()!!
        assertEquals("Update required", shadowOf(required).title)
        // A forced prompt can't be cancelled and hides its negative button, so the user can't
        // defer.
        assertFalse(shadowOf(required).isCancelable)
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        required.dismiss()
        // Resuming after the required prompt was dismissed must show it again.
        restarted.resume()
        assertEquals("Update required", shadowOf(dialog()!!).title)
    }

    @Test
    fun aDownloadShorterThanItsLengthOrAnErrorStatusFails() {
        publish(7)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The first reply declares one byte more than it sends; the second is a 404 carrying the
        // full body.
        for (reply in listOf(UpdateHttpResponse(200, apk.size + 1L, ByteArrayInputStream(apk)),
            UpdateHttpResponse(404, 0, ByteArrayInputStream(apk)))) {
            val updates = UpdateController(activity, direct, direct, { url, _, _ ->
                if (url == discovery) UpdateHttpResponse(200, -1, ByteArrayInputStream(served[url])) else reply
            }, discovery).also { it.listener = UpdatePrompt(activity, it) }
            updates.check(manual = true)
            press(dialog()!!, DialogInterface.BUTTON_POSITIVE)
            assertEquals("The update failed", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
