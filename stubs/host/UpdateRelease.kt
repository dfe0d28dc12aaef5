/*
 * Stand-in (host side) for update discovery on portal.example: the official release descriptor
 * (`/cartadmin/player/api/v1/official-release.php`, the raw object DebugReleaseJson reads) and its
 * APK. The APK is made at first use: the app's package with the next version code (read from
 * src/main/AndroidManifest.xml), packaged by Debian's aapt and signed with the stand-in release
 * key, whose certificate digest is also what the device-identity stand-in names as the signer.
 */
package standin

import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner

internal class UpdateRelease(private val keys: KeyStore, private val password: String) {
    private val certificate = keys.getCertificate("release") as X509Certificate
    val signerSha256: String = with(Ids) { MessageDigest.getInstance("SHA-256").digest(certificate.encoded).hex() }
    private val published = Times.now()
    private val manifest = File(System.getProperty("standin.manifest", "src/main/AndroidManifest.xml")).readText()
    private val packageName = Regex("package=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
    private val versionCode = Regex("android:versionCode=\"([0-9]+)\"").find(manifest)!!.groupValues[1].toInt() + 1
    private val versionName = Regex("android:versionName=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
        .let { name -> name.substringBeforeLast('.') + "." + (name.substringAfterLast('.').toIntOrNull()?.plus(1) ?: 1) }
    private val apk: ByteArray by lazy(::build)

    fun handle(call: Call) {
        when (call.path) {
            "/cartadmin/player/api/v1/official-release.php" -> call.json(200, linkedMapOf(
                "channel" to "official", "version_code" to versionCode, "version_name" to versionName,
                "apk_url" to "https://portal.example$APK_PATH$versionCode.apk",
                "sha256" to with(Ids) { MessageDigest.getInstance("SHA-256").digest(apk).hex() }, "force_update" to false,
                "notes_fr" to "Version $versionName : corrections et améliorations.", "notes_en" to "Version $versionName: fixes and improvements.",
                "published_at" to Times.iso(published)))
            "$APK_PATH$versionCode.apk" -> call.reply(200, apk, "application/vnd.android.package-archive")
            else -> call.text(404, "not found")
        }
    }

    private fun build(): ByteArray {
        val directory = File(StandInHost.directory, "update").apply { mkdirs() }
        File(directory, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName">""" +
                """<uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/><application android:hasCode="false"/></manifest>""")
        val unsigned = File(directory, "unsigned.apk")
        val process = ProcessBuilder("aapt", "package", "-f", "-M", File(directory, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "aapt failed: $output" }
        val signed = File(directory, "update.apk")
        val path = CertificateFactory.getInstance("X.509").generateCertPath(listOf(certificate))
        val signer = JarSigner.Builder(keys.getKey("release", password.toCharArray()) as PrivateKey, path)
            .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("RELEASE").build()
        ZipFile(unsigned).use { zip -> FileOutputStream(signed).use { signer.sign(zip, it) } }
        return signed.readBytes()
    }

    private companion object {
        const val APK_PATH = "/cartadmin/player/downloads/universalplayer-"
    }
}
