/*
 * Keeps one forced update release on disk, newer than the installed version code. Both load and
 * accept drop releases that are not forced or not newer, so load never returns one and accept
 * deletes the file instead. The unreadable flag reports whether the last load failed, and accept
 * clears it when it completes.
 */
package biz.alvavan.universalplayer.updates

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONException

class RequiredUpdateStore(
    private val file: File,
    private val installedCode: Long,
    private val protect: (File) -> Unit = { require(it.setReadable(false, false) && it.setWritable(false, false)); require(it.setReadable(true, true) && it.setWritable(true, true)) },
) {
    var unreadable = false
        private set

    fun load(): DebugRelease? {
        unreadable = false
        if (!file.exists()) return null
        return try {
            require(file.isFile && file.length() in 1..DebugReleaseJson.MAX_BYTES)
            val release = DebugReleaseJson.parse(file.readText(), "official")
            release.takeIf { it.forceUpdate && it.isNewerThan(installedCode) }
        } catch (e: Exception) {
            unreadable = true
            null
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun accept(release: DebugRelease?) {
        val safe = release?.takeIf { it.forceUpdate && it.isNewerThan(installedCode) }
        if (safe == null) {
            if (file.exists()) require(file.delete())
            unreadable = false
            return
        }
        require(file.parentFile!!.mkdirs() || file.parentFile!!.isDirectory)
        // The release is written to a sibling .pending file, synced, then moved over the target,
        // so a partial write never replaces the stored release.
        val temporary = File(file.parentFile, "${file.name}.pending")
        try {
            FileOutputStream(temporary).use { output ->
                protect(temporary)
                output.write(DebugReleaseJson.encode(safe, "official").toByteArray())
                output.fd.sync()
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temporary.delete()
        }
        unreadable = false
    }
}
