/*
 * Joins the update parts for an activity. check, once on start or manually, reads the release
 * that UPDATE_DISCOVERY_URL describes, keeps a forced one in RequiredUpdateStore (a kept one is
 * still offered when the check fails) and offers a newer one as UpdatePromptPolicy allows. accept
 * downloads the APK into cache/updates (the root that @xml/updates_paths shares), checks its
 * length and sha256, verifies it with AndroidApkVerifier and hands it to the package installer
 * through UpdateInstallHandoff, sending the user to the install-sources setting first when this
 * app may not request installs yet; resume picks the hand-over up again when the activity comes
 * back. Network and file work runs on worker; state and the listener are used on main only.
 */
package biz.alvavan.universalplayer.updates

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import biz.alvavan.universalplayer.BuildConfig
import biz.alvavan.universalplayer.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executor

class UpdateController(
    private val activity: Activity,
    private val worker: Executor,
    private val main: Executor,
    private val transport: UpdateHttpTransport = HttpsUpdateTransport(),
    private val discoveryUrl: String = BuildConfig.UPDATE_DISCOVERY_URL,
    private val safeHome: () -> Boolean = { true },
) {
    /** Shows offers (ready = downloaded and waiting for the installer) and status strings. */
    interface Listener {
        fun offer(release: DebugRelease, ready: Boolean)
        fun status(message: Int)
    }

    var listener: Listener? = null
    private val installedCode = BuildConfig.VERSION_CODE.toLong()
    private val store = RequiredUpdateStore(File(activity.noBackupFilesDir, "updates/required.json"), installedCode)
    private val checks = UpdateCheckPolicy()
    private val prompts = UpdatePromptPolicy()
    private val handoff = UpdateInstallHandoff()
    private val verifier = AndroidApkVerifier(activity)
    private var available: DebugRelease? = null
    // Set while a check or a download runs.
    private var running: UpdateCancellation? = null

    fun check(manual: Boolean) {
        if (running != null || !checks.shouldCheck(manual)) return
        if (manual) {
            prompts.requestManually()
            listener?.status(R.string.updates_checking)
        }
        val job = UpdateCancellation().also { running = it }
        worker.execute {
            val kept = store.load()
            val result = attempt(job) { fetch(job).also(store::accept) }
            main.execute {
                running = null
                val cancelled = result.exceptionOrNull() is UpdateCancelled
                checks.recordResult(cancelled)
                available = result.getOrNull() ?: kept
                val release = available?.takeIf { it.isNewerThan(installedCode) }
                if (release != null) {
                    offer(release)
                } else if (manual && !cancelled) {
                    listener?.status(if (result.isSuccess) R.string.updates_current else R.string.updates_failed)
                }
            }
        }
    }

    fun accept(release: DebugRelease) {
        if (running != null) return
        val job = UpdateCancellation().also { running = it }
        listener?.status(R.string.updates_downloading)
        worker.execute {
            val result = attempt(job) { download(release, job) }
            main.execute {
                running = null
                result.onSuccess {
                    handoff.downloaded(release, it)
                    install()
                }.onFailure {
                    listener?.status(if (it is UpdateCancelled) R.string.updates_cancelled else R.string.updates_failed)
                    if (release.forceUpdate) offer(release)
                }
            }
        }
    }

    fun install() {
        val file = handoff.ready?.second ?: return
        handoff.approveInstallation()
        if (!activity.packageManager.canRequestPackageInstalls()) {
            handoff.permissionRequested()
            listener?.status(R.string.updates_sources)
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        handoff.installerLaunched()
    }

    fun defer() = handoff.deferReady()

    /** Called from the activity's onResume: back from the installer or the install-sources setting. */
    fun resume() {
        if (handoff.installerOpen) handoff.installerReturned()
        if (handoff.awaitingSources) {
            handoff.permissionReturned()
            if (activity.packageManager.canRequestPackageInstalls()) return install()
        }
        val ready = handoff.ready
        if (ready != null && handoff.shouldOfferReady()) {
            listener?.offer(ready.first, ready = true)
        } else if (running == null) {
            available?.takeIf { it.isNewerThan(installedCode) }?.let(::offer)
        }
    }

    fun cancel() {
        running?.cancel()
    }

    private fun offer(release: DebugRelease) {
        if (!prompts.shouldShow(release, safeHome())) return
        prompts.shown(release)
        listener?.offer(release, ready = false)
    }

    private fun fetch(job: UpdateCancellation): DebugRelease {
        val body = ByteArrayOutputStream()
        receive(discoveryUrl, job, DebugReleaseJson.MAX_BYTES.toLong(), CHECK_NANOS, body)
        return DebugReleaseJson.parse(body.toString("UTF-8"), BuildConfig.UPDATE_CHANNEL)
    }

    private fun download(release: DebugRelease, job: UpdateCancellation): File {
        val file = File(activity.cacheDir, "updates/update.apk")
        try {
            require(file.parentFile!!.mkdirs() || file.parentFile!!.isDirectory)
            val digest = MessageDigest.getInstance("SHA-256")
            DigestOutputStream(FileOutputStream(file), digest).use {
                receive(release.apkUrl, job, MAX_APK_BYTES, DOWNLOAD_NANOS, it)
            }
            val hex = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (hex != release.sha256) throw UpdateFailure()
            main.execute { listener?.status(R.string.updates_verifying) }
            verifier.verify(file, release)
            return file
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    /** Copies a 200 reply's body to output, within limit bytes, the deadline and the declared length. */
    private fun receive(url: String, job: UpdateCancellation, limit: Long, timeoutNanos: Long, output: OutputStream) {
        val deadline = System.nanoTime() + timeoutNanos
        transport.open(url, job, deadline).use { response ->
            if (response.status != 200 || response.contentLength > limit) throw UpdateFailure()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                job.check()
                if (System.nanoTime() > deadline) throw UpdateFailure()
                val count = response.body.read(buffer)
                if (count == -1) break
                total += count
                if (total > limit) throw UpdateFailure()
                output.write(buffer, 0, count)
            }
            // A body shorter or longer than its Content-Length is a broken transfer.
            if (response.contentLength >= 0 && total != response.contentLength) throw UpdateFailure()
        }
    }

    /** A failure after cancel (such as the disconnected socket's IOException) counts as cancelled. */
    private inline fun <T> attempt(job: UpdateCancellation, block: () -> T): Result<T> =
        runCatching(block).recoverCatching {
            job.check()
            throw it
        }

    private companion object {
        const val MAX_APK_BYTES = 256L * 1024 * 1024
        const val CHECK_NANOS = 30_000_000_000L
        const val DOWNLOAD_NANOS = 600_000_000_000L
    }
}
