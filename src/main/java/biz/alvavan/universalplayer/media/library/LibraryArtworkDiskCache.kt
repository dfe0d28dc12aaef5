/*
 * Stores image bytes as files named by the SHA-256 hex of namespace and key, so the same pair
 * always maps to the same file. A write goes to a synced temporary file that is renamed into
 * place. After each write, trim evicts expired entries and the least recently touched ones, and
 * every read hit refreshes that touch time. All public methods lock on the instance, so reads,
 * writes and trims never interleave.
 */
package biz.alvavan.universalplayer.media.library

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class LibraryArtworkDiskCache(
    private val directory: File,
    private val maxBytes: Long = 128L * 1024L * 1024L,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    @Synchronized
    fun read(namespace: String, key: String): ByteArray? {
        val cached = file(namespace, key)
        if (!cached.isFile) return null
        val size = cached.length()
        // An empty or over-limit file, or one untouched for longer than MAX_IDLE_MS (thirty days),
        // is removed instead of returned.
        if (size !in 1L..MAX_IMAGE_BYTES.toLong() ||
            clock() - cached.lastModified() > MAX_IDLE_MS
        ) {
            cached.delete()
            return null
        }
        // Any I/O failure during the read yields null and leaves the file in place.
        return runCatching {
            val bytes = ByteArrayOutputStream().use { output ->
                cached.inputStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    // Reads at most one byte past the limit so oversized files can be detected.
                    while (output.size() <= MAX_IMAGE_BYTES) {
                        val read = input.read(
                            buffer,
                            0,
                            minOf(buffer.size, MAX_IMAGE_BYTES + 1 - output.size())
                        )
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
                output.toByteArray()
            }
            // A file that grew after the length check is caught here: the loop stops at
            // MAX_IMAGE_BYTES + 1 bytes, so the size exceeds the limit and the entry is dropped.
            if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) {
                cached.delete()
                null
            } else {
                // Touching the file marks it recently used, which moves it to the back of trim's
                // oldest-first eviction and restarts its idle expiry.
                cached.setLastModified(clock())
                bytes
            }
        }.getOrNull()
    }

    fun write(
        namespace: String,
        key: String,
        bytes: ByteArray,
        cancelled: () -> Boolean = { false }
    ) = synchronized(this) {
        // An entry that could never be read back, or one larger than the whole budget, is refused
        // before any disk work.
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES ||
            bytes.size > maxBytes || cancelled()
        ) return@synchronized false
        var temporary: File? = null
        try {
            if (!directory.isDirectory && !directory.mkdirs()) return@synchronized false
            val destination = file(namespace, key)
            temporary = File.createTempFile("image-", ".part", directory)
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            // Cancellation is checked again after the slow write and sync, so a cancelled caller
            // never publishes an entry, and the rename means readers never see a partial image.
            if (cancelled() || !temporary.renameTo(destination)) {
                return@synchronized false
            }
            destination.setLastModified(clock())
            trim()
            true
        } catch (exception: Exception) {
            false
        } finally {
            // The temporary file is gone after a successful rename; otherwise it is discarded here.
            runCatching { temporary?.delete() }
        }
    }

    @Synchronized
    fun remove(namespace: String, key: String) {
        file(namespace, key).delete()
    }

    @Synchronized
    fun clear() = managedFiles().forEach { file ->
        check(file.delete() || !file.exists())
    }

    @Synchronized
    fun sizeBytes(): Long = managedFiles().sumOf(File::length)

    // Only hashed image names and this cache's temp files are counted, so clear and sizeBytes
    // leave other files in the directory alone.
    private fun managedFiles() = (directory.listFiles() ?: emptyArray())
        .filter { it.isFile && (it.name.matches(Regex("[a-f0-9]{64}\\.image")) ||
            (it.name.startsWith("image-") && it.extension == "part")) }

    // The NUL separator keeps pairs such as "ab","c" and "a","bc" from hashing to the same name.
    private fun file(namespace: String, key: String) = File(directory, "${digest("$namespace\u0000$key")}.image")

    private fun trim() {
        val files =
            (directory.listFiles() ?: emptyArray())
                .filter(File::isFile)
        // No write is in progress here because write holds the lock until its own temp file is
        // renamed, so any part file is left over.
        files.filter { it.extension == "part" || clock() - it.lastModified() > MAX_IDLE_MS }
            .forEach(File::delete)
        val image =
            files.filter { it.extension == "image" && it.exists() }.sortedBy(File::lastModified)
        var total = image.sumOf(File::length)
        var count = image.size
        // With maxBytes at 10 MB and three 4 MB images, the oldest is deleted, the total drops to
        // 8 MB and the loop stops. A failed delete leaves the totals unchanged, so the next file
        // is tried.
        for (file in image) {
            if (total <= maxBytes && count <= MAX_FILES) break
            val size = file.length()
            if (file.delete()) {
                total -= size
                count--
            }
        }
    }

    companion object {
        const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
        const val MAX_FILES = 4096
        const val MAX_IDLE_MS = 30L * 24 * 60 * 60 * 1000

        /**
         * Lowercase hex of the 32-byte hash gives the 64-character names that managedFiles
         * matches.
         */
        fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }
}
