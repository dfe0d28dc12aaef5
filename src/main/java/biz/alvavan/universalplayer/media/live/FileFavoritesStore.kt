/*
 * Keeps each access id and protocol's favorite channel ids as a JSON array of strings, one file
 * per pair. Loads fall back to an empty set on any problem and drop invalid entries. Saves filter
 * and cap the ids, write a .tmp file beside the target, then rename it over the target. Both
 * methods are synchronized on the store instance, so a load never overlaps a save.
 */
package biz.alvavan.universalplayer.media.live

import biz.alvavan.universalplayer.api.MediaProtocol
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray

class FileFavoritesStore(private val directory: File) : FavoritesStore {
    @Synchronized override fun load(accessId: Long, protocol: MediaProtocol): Set<String> { return try {
        val file = file(accessId, protocol)
        // The size is checked before reading, so a huge file is never pulled into memory.
        if (!file.isFile || file.length() > MAX_FILE_BYTES) return emptySet()
        val array = JSONArray(file.readText(Charsets.UTF_8))
        if (array.length() > MAX_FAVORITES) return emptySet()
        // Non-string and invalid entries are skipped one by one, and duplicates collapse into the
        // set.
        buildSet { for (i in 0 until array.length()) (array.opt(i) as? String)?.takeIf(::validId)?.also(::add) }
    } catch (_: Exception) {
        // This also catches the require in file(), so a non-positive accessId loads as an empty
        // set.
        emptySet()
    } }

    @Synchronized @Throws(IOException::class) override fun save(accessId: Long, protocol: MediaProtocol, channelIds: Set<String>) {
        val target = file(accessId, protocol); if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create directory: $directory")
        // Filtering comes before the cap, so up to 5000 valid ids are kept.
        val stored = channelIds.filter(::validId).take(MAX_FAVORITES)
        val temporary = File(directory, target.name + ".tmp")
        try {
            temporary.writeText(JSONArray(stored).toString(), Charsets.UTF_8)
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move there is nothing left to delete. After a failed write or
            // move, this removes the leftover file.
            temporary.delete()
        }
    }

    private fun file(accessId: Long, protocol: MediaProtocol): File {
        require(accessId > 0L)
        return File(directory, "$accessId-${protocol.name.lowercase(Locale.ROOT)}.json")
    }

    // Rejects blank, overlong, control-character and URL-like ids.
    private fun validId(value: String): Boolean =
        value.isNotBlank() && value.length <= 256 && value.none { it < ' ' || it == '\u007f' } && "://" !in value

    private companion object {
        const val MAX_FAVORITES = 5000
        const val MAX_FILE_BYTES = 2_000_000L
    }
}
