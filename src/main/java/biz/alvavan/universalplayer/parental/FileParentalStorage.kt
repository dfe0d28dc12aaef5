/*
 * Persists a flat string map as a Java properties file tagged with a version, and reads it back.
 * Both methods synchronize on the instance. A write replaces the file only after the new contents
 * are synced to disk.
 */
package biz.alvavan.universalplayer.parental

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

class FileParentalStorage(private val file: File) : ParentalStorage {
    @Synchronized
    override fun read(): Map<String, String> {
        if (!file.exists()) return emptyMap()
        // Files over 1 MiB are refused before loading.
        require(file.length() <= 1024L * 1024L)
        val properties = Properties()
        file.inputStream().use { properties.load(it) }
        // A missing or different version fails the read, and the version key is returned along
        // with the other entries.
        require(properties.getProperty("version") == "1")
        return properties.stringPropertyNames().associateWith(properties::getProperty)
    }

    @Synchronized
    override fun write(values: Map<String, String>) {
        require(values.size <= 8192)
        file.parentFile?.mkdirs()
        // Write to a sibling file first, then move it over the target.
        val temporary = File(file.parentFile, "${file.name}.new")
        // The version is set after putAll, so a caller's version value is overwritten.
        val properties = Properties().apply { putAll(values); setProperty("version", "1") }
        temporary.outputStream().use {
            properties.store(it, null)
            // The bytes reach the disk before the move, so the renamed file is complete.
            it.fd.sync()
        }
        try {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
