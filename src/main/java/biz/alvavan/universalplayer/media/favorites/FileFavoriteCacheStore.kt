/*
 * Stores one scope's favorites cache as a binary file and reads it back. save writes the fields in
 * a fixed order to a temporary file, syncs it to disk, then moves it over the target. load reads
 * the same fields in the same order and checks the version, key, counts and values. Any change to
 * the layout must be made in both methods. Both methods are synchronized on the store instance, so
 * one object never reads and writes at the same time. Every failure is turned into
 * FavoriteStorageFailure.
 */
package biz.alvavan.universalplayer.media.favorites

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

internal class FileFavoriteCacheStore(
    private val directory: File
) : FavoriteCacheStore {
    @Synchronized
    @Throws(FavoriteStorageFailure::class, NoSuchAlgorithmException::class)
    override fun load(scope: FavoriteScope): FavoriteCache {
        val file = file(scope)
        // If the file is missing, the scope is treated as new and gets an empty cache. This is not
        // treated as an error.
        if (!file.exists()) return FavoriteCache()
        return try {
            // An empty file or one over 64,000,000 bytes is rejected before any parsing, so a
            // truncated zero-length file fails the load.
            require(file.length() in 1..64_000_000L)
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                require(input.readInt() == 1 && input.readUTF() == scope.storageKey)
                val importPlanned = input.readBoolean()
                val importComplete = input.readBoolean()
                val namespaces = buildMap {
                    repeat(input.count(3)) {
                        val kind = FavoriteKind.valueOf(input.readUTF())
                        val namespace = input.readUTF()
                        require(namespace.length <= 512)
                        put(kind, namespace)
                    }
                }
                val rows = linkedMapOf<String, FavoriteRow>()
                repeat(input.count(60000)) {
                    // Kotlin evaluates arguments left to right, so the reads run item, flag,
                    // revision. This matches the write order in save.
                    val row = FavoriteRow(input.item(), input.readBoolean(), input.revision(input.readUTF()))
                    // A second row with the same item key fails the whole load. The linked map
                    // keeps rows in file order.
                    require(rows.put(row.item.key, row) == null)
                }
                val outbox = buildList {
                    repeat(input.count(10000)) {
                        val id = input.readUTF()
                        // The id must survive a UUID parse and print unchanged, so only the
                        // canonical lowercase hyphenated form passes.
                        require(UUID.fromString(id).toString() == id)
                        add(
                            FavoriteOperation(
                                id = id,
                                item = input.item(),
                                desired = input.readBoolean(),
                                baseRevision = input.revision(input.readUTF()),
                                namespace = input.readUTF().also {
                                    require(it.length <= 512)
                                },
                                imported = input.readBoolean(),
                                sent = input.readBoolean()
                            )
                        )
                    }
                }
                // Any byte left after the outbox means the file is corrupt or has an unexpected
                // layout.
                require(input.read() == -1)
                FavoriteCache(
                    rows,
                    namespaces,
                    outbox,
                    importPlanned,
                    importComplete
                )
            }
        } catch (_: Exception) {
            // IO errors, failed checks and unknown enum names all end up here. The original cause
            // is discarded.
            throw FavoriteStorageFailure()
        }
    }

    @Synchronized
    @Throws(FavoriteStorageFailure::class)
    override fun save(scope: FavoriteScope, cache: FavoriteCache) {
        try {
            // These limits match the counts load accepts, so a file this method writes passes
            // those count checks on reload.
            require(cache.rows.size <= 60000 && cache.outbox.size <= 10000)
            check(directory.isDirectory || directory.mkdirs())
            val target = file(scope)
            // The temporary file sits in the same directory as the target, so the move stays
            // within one file system.
            val temporary = File(directory, "${target.name}.tmp")
            try {
                FileOutputStream(temporary).use { stream ->
                    val output = DataOutputStream(BufferedOutputStream(stream))
                    output.writeInt(1)
                    // writeUTF throws if a string encodes to more than 65535 bytes. That error
                    // surfaces as FavoriteStorageFailure.
                    output.writeUTF(scope.storageKey)
                    output.writeBoolean(cache.importPlanned)
                    output.writeBoolean(cache.importComplete)
                    output.writeInt(cache.namespaces.size)
                    cache.namespaces.forEach { (kind, namespace) ->
                        output.writeUTF(kind.name)
                        output.writeUTF(namespace)
                    }
                    output.writeInt(cache.rows.size)
                    cache.rows.values.forEach { row ->
                        output.item(row.item)
                        output.writeBoolean(row.favorite)
                        output.writeUTF(row.revision)
                    }
                    output.writeInt(cache.outbox.size)
                    cache.outbox.forEach { operation ->
                        output.writeUTF(operation.id)
                        output.item(operation.item)
                        output.writeBoolean(operation.desired)
                        output.writeUTF(operation.baseRevision)
                        output.writeUTF(operation.namespace)
                        output.writeBoolean(operation.imported)
                        output.writeBoolean(operation.sent)
                    }
                    output.flush()
                    // The data is synced to disk before the move. A crash then leaves either the
                    // old file or the complete new one.
                    stream.fd.sync()
                }
                try {
                    Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Without an atomic move, the replace still happens, but a reader could
                    // briefly see no target file.
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temporary file is gone and this does nothing. After
                // a failure it removes the partial file.
                temporary.delete()
            }
        } catch (_: Exception) {
            throw FavoriteStorageFailure()
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun file(scope: FavoriteScope): File {
        // Each byte is masked before formatting, so byte -1 becomes "ff". The 32 digest bytes give
        // a 64-character name plus ".state".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(scope.storageKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return File(directory, "$digest.state")
    }

    /**
     * A count outside 0..max fails. For example, -1 or 60001 rows are rejected.
     */
    private fun DataInputStream.count(max: Int): Int = readInt().also { require(it in 0..max) }

    private fun DataInputStream.revision(value: String): String {
        // The value must be "0" or a decimal of up to 20 digits with no leading zero. "007" and ""
        // fail.
        require(value.matches(Regex("0|[1-9][0-9]{0,19}")))
        return value
    }

    private fun DataInputStream.item(): FavoriteItem {
        val kind = FavoriteKind.valueOf(readUTF())
        val contentId = readUTF()
        val providerType = readUTF()
        val title = readUTF()
        val categoryId = readUTF()
        // An empty string is read back as null, because save writes a null artwork key as empty.
        val artworkKey = readUTF().ifEmpty { null }
        return FavoriteItem(kind, contentId, providerType, title, categoryId, artworkKey)
    }

    private fun DataOutputStream.item(item: FavoriteItem) {
        writeUTF(item.kind.name)
        writeUTF(item.contentId)
        writeUTF(item.providerType)
        writeUTF(item.title)
        writeUTF(item.categoryId)
        writeUTF(item.artworkKey.orEmpty())
    }
}
