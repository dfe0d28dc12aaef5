/*
 * Stores one last-watched live bookmark per scope, in a file named by the scope's key. The file
 * holds three newline-separated lines: the marker "1", the channel id and the category id. A
 * record writes a synced temporary file and renames it over the target. A load returns null for
 * any file that doesn't match this format.
 */
package biz.alvavan.universalplayer.media.live

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileLastLiveStore(private val directory: File) : LastLiveStore {

    @Synchronized
    override fun load(scope: LastLiveScope): LastLiveBookmark? = runCatching {
        val file = File(directory, scope.key)
        // Zero-length files and files over 2048 bytes are treated as absent.
        if (!file.isFile || file.length() !in 1..MAX_BYTES) return@runCatching null
        val lines = file.readText(Charsets.UTF_8).split('\n')
        if (lines.size != 3 || lines[0] != "1") return@runCatching null
        LastLiveBookmark(lines[1], lines[2]).takeIf(LastLiveBookmark::valid)
    }.getOrNull()

    @Synchronized
    @Throws(IOException::class)
    override fun record(scope: LastLiveScope, bookmark: LastLiveBookmark) {
        // An identical bookmark is not written again, so repeat calls with the same value don't
        // touch the file.
        if (!bookmark.valid() || load(scope) == bookmark) return
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, scope.key)
        val temp = File(directory, "${scope.key}.new")
        temp.outputStream().use { output ->
            output.write("1\n${bookmark.channelId}\n${bookmark.categoryId}".toByteArray(Charsets.UTF_8))
            // Syncing before the rename puts the new bytes on disk before the file takes the
            // target's name.
            output.fd.sync()
        }
        try {
            Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        const val MAX_BYTES = 2048L
    }
}
