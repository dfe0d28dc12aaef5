/*
 * Checks a downloaded APK against the running app: it reads the archive's and the installed
 * package's version codes and signer certificates through PackageManager, hashes each certificate
 * to lowercase hex SHA-256 and passes everything to ApkIdentityPolicy. An archive PackageManager
 * cannot parse, or any policy rejection, raises UpdateFailure.
 */
package biz.alvavan.universalplayer.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

class AndroidApkVerifier(private val context: Context) {
    fun verify(file: File, release: DebugRelease) {
        // Both lookups use the same flags, so both digest sets come from the same certificate
        // source: signingInfo on API 28+, the older signatures array below it.
        val flags =
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw UpdateFailure()
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        // On API 28+ longVersionCode also carries the major part, so it is compared in full as a
        // Long.
        val archiveCode = if (Build.VERSION.SDK_INT >= 28) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }
        val installedCode = if (Build.VERSION.SDK_INT >= 28) {
            installed.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            installed.versionCode.toLong()
        }
        val installedDigests = signerDigests(installed)
        val archiveDigests = signerDigests(archive)
        if (!ApkIdentityPolicy.accepts(
                installedPackage = context.packageName,
                installedCode = installedCode,
                expectedCode = release.versionCode,
                archivePackage = archive.packageName,
                archiveCode = archiveCode,
                installedSigners = installedDigests,
                archiveSigners = archiveDigests,
            )
        ) {
            throw UpdateFailure()
        }
    }

    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= 28) {
                // A null signingInfo gives an empty set, which the policy rejects when it is the
                // installed side.
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }
        return signatures.orEmpty().map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            // Masking makes each byte unsigned, so byte -1 prints as "ff" rather than a
            // sign-extended value.
            digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }.toSet()
    }
}
