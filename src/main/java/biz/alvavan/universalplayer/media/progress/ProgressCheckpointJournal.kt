/*
 * Keeps one JSON checkpoint file per playback run until it is delivered, in a folder for each
 * scope named by the SHA-256 hex of its principal and accessId. record writes through a synced
 * temporary file and a rename. replay feeds each stored entry to a ProgressEngine, then
 * acknowledge deletes the file only if its receipt still matches. A record made in between
 * therefore survives.
 */
package biz.alvavan.universalplayer.media.progress

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class ProgressCheckpointJournal(private val directory: File) {
    data class Entry(val receipt: String, val run: String, val sample: ProgressSample)

    @Synchronized
    fun record(scope: ProgressScope, run: String, sample: ProgressSample): Entry {
        val file = file(scope, run)
        val current = if (file.exists()) read(file) else null
        // An already ended checkpoint is kept unless the new sample has ended too.
        val recordedSample = current?.sample?.takeIf { it.ended && !sample.ended } ?: sample
        /**
         * Each record gets a fresh receipt, so acknowledge can tell that a file was rewritten
         * after it was loaded.
         */
        val entry = Entry(UUID.randomUUID().toString(), run, recordedSample)
        val folder = file.parentFile!!
        if (!folder.exists() && !folder.mkdirs()) error("Checkpoint storage unavailable")
        val payload = JSONObject()
            .put("schema", 1)
            .put("receipt", entry.receipt)
            .put("run", run)
            .put("position", recordedSample.positionSeconds)
            .put("duration", recordedSample.durationSeconds ?: JSONObject.NULL)
            .put("ended", recordedSample.ended)
            .toString().toByteArray(Charsets.UTF_8)
        /**
         * Writing and syncing a side file before the move means a crash leaves the old or the new
         * complete file, never a partial one.
         */
        val temporary = File(folder, "${file.name}.tmp")
        FileOutputStream(temporary).use {
            it.write(payload)
            it.fd.sync()
        }
        try {
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the file, but without the atomic guarantee.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return entry
    }

    @Synchronized
    fun load(scope: ProgressScope): List<Entry> {
        val files = folder(scope).listFiles { item -> item.name.endsWith(".json") }
            ?: emptyArray()
        // More than 5,000 files throws instead of returning a partial list.
        require(files.size <= 5_000)
        return files.map(::read)
    }

    @Synchronized
    fun acknowledge(scope: ProgressScope, entry: Entry) {
        val file = file(scope, entry.run)
        // A mismatched receipt leaves the newer checkpoint in place for the next replay.
        if (file.exists() && read(file).receipt == entry.receipt && !file.delete()) error("Checkpoint acknowledgement failed")
    }

    /**
     * Not synchronized as a whole, so record calls can interleave between load and each
     * acknowledge.
     */
    fun replay(scope: ProgressScope, engine: ProgressEngine) {
        load(scope).forEach { entry ->
            engine.checkpoint(entry.run, entry.sample)
            acknowledge(scope, entry)
        }
    }

    private fun file(scope: ProgressScope, run: String): File {
        // Only canonical lowercase UUID text passes, which also keeps path characters out of the
        // file name.
        require(UUID.fromString(run).toString() == run)
        return File(folder(scope), "$run.json")
    }

    private fun folder(scope: ProgressScope): File {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("${scope.principal}\u0000${scope.accessId}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory, hash)
    }

    private fun read(file: File): Entry {
        // Empty files and files over 2,048 bytes are rejected with IllegalArgumentException.
        require(file.length() in 1..2_048)
        val item = JSONObject(file.readText())
        require(item.getInt("schema") == 1)
        val run = item.getString("run")
        val receipt = item.getString("receipt")
        require(UUID.fromString(run).toString() == run && file.name == "$run.json")
        require(UUID.fromString(receipt).toString() == receipt)
        return Entry(
            receipt,
            run,
            ProgressSample(
                item.getLong("position"),
                if (item.isNull("duration")) null else item.getLong("duration"),
                item.getBoolean("ended"),
            ),
        )
    }
}
