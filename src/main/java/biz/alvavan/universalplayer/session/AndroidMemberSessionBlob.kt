/*
 * Keeps one session byte blob and a separate logout marker, each written through an AtomicFile so
 * a write commits completely or leaves the earlier state. Every access first optionally checks
 * ownership and tightens permissions on the directory and its files. Writes create the directory,
 * then go through writeAtomic, which sets the mode, writes, syncs and commits. Other exceptions
 * from each stage become a SessionStorageFailure tagged with that stage.
 */
package biz.alvavan.universalplayer.session

import android.os.Process
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * Single-slot Android blob storage whose replacement and logout markers commit
 * atomically.
 */
class AndroidMemberSessionBlob(
    private val directory: File,
    private val storage: AtomicFile = AtomicFile(File(directory, "session.bin")),
    private val logout: AtomicFile = AtomicFile(File(directory, "logged-out")),
    private val privatePermissions: Boolean = false,
) : MemberSessionBlob {
    override fun read(): ByteArray? {
        return runSessionOperation(SessionDiagnostic.BLOB_READ) {
            val value = try {
                securePrivateDirectory()
                // Reading stops with a failed check once more than 4096 bytes arrive, so an
                // oversized file becomes a BLOB_READ failure.
                storage.openRead().use { it.readBytesBounded(MAX_BLOB_BYTES) }
            } catch (exception: FileNotFoundException) {
                null
            }
            when {
                // A zero-length stored file is not treated as absent: the else branch maps it to
                // null and then fails the check.
                value == null -> {
                    // A missing base file must also mean no leftover .bak or .new file, otherwise
                    // the read fails.
                    check(artifacts(storage).none(File::exists))
                    null
                }
                else -> value.takeIf { it.isNotEmpty() }.also { check(it != null) }
            }
        }
    }

    override fun replace(value: ByteArray) {
        runSessionOperation(SessionDiagnostic.BLOB_WRITE) {
            ensureDirectory()
            writeAtomic(storage, value)
        }
    }

    override fun delete() {
        // Unlike read and replace, this is not wrapped by runSessionOperation, so its exceptions
        // reach the caller unchanged.
        securePrivateDirectory()
        storage.delete()
        check(artifacts(storage).none(File::exists))
    }

    override fun isLoggedOut(): Boolean {
        securePrivateDirectory()
        // Any of the three marker paths counts, so a leftover .bak or .new from a marker write
        // also reports logged out.
        return artifacts(logout).any(File::exists)
    }

    override fun markLoggedOut() {
        ensureDirectory()
        writeAtomic(logout, byteArrayOf(1))
    }

    override fun clearLogoutMarker() {
        securePrivateDirectory()
        logout.delete()
        check(artifacts(logout).none(File::exists))
    }

    private fun ensureDirectory() {
        check(directory.isDirectory || directory.mkdirs())
        securePrivateDirectory()
    }

    private fun securePrivateDirectory() {
        // NOFOLLOW_LINKS inspects the path itself, so a symlink in the directory's place is not
        // skipped and then fails the S_ISDIR check on lstat.
        if (!privatePermissions || Files.notExists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        val stat = Os.lstat(directory.path)
        check(OsConstants.S_ISDIR(stat.st_mode) && stat.st_uid == Process.myUid())
        // Owner-only access (0700) for the directory.
        Os.chmod(directory.path, 448)
        val allowed = (artifacts(storage) + artifacts(logout)).map { it.name }.toSet()
        // Reject unknown entries that share the session file's name prefix.
        Files.newDirectoryStream(directory.toPath()).use { entries ->
            entries.forEach {
                val name = it.fileName.toString()
                // For example "session.bin.tmp" fails here, while "notes.txt" passes because it
                // lacks the prefix.
                check(!name.startsWith("session.bin") || name in allowed)
            }
        }
        (artifacts(storage) + artifacts(logout)).forEach { file ->
            if (Files.notExists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
            val item = Os.lstat(file.path)
            // Because lstat does not follow links, a symlink at an artifact path fails S_ISREG.
            check(OsConstants.S_ISREG(item.st_mode) && item.st_uid == Process.myUid())
            // Owner read/write only (0600) for each artifact.
            Os.chmod(file.path, 384)
        }
    }

    private fun writeAtomic(file: AtomicFile, value: ByteArray) {
        // startWrite is wrapped too, so failing to open the temporary file is reported as
        // BLOB_WRITE.
        val stream = runSessionOperation(SessionDiagnostic.BLOB_WRITE, file::startWrite)
        try {
            runSessionOperation(SessionDiagnostic.BLOB_WRITE) {
                if (privatePermissions) {
                    Os.fchmod(stream.fd, 384)
                    // 511 masks all permission bits, so this requires exactly 384 (0600) with
                    // nothing else set.
                    check(Os.fstat(stream.fd).st_mode and 511 == 384)
                }
            }
            runSessionOperation(SessionDiagnostic.BLOB_WRITE) { stream.write(value) }
            // The data is synced to disk before finishWrite commits it.
            runSessionOperation(SessionDiagnostic.BLOB_SYNC) { stream.fd.sync() }
            runSessionOperation(SessionDiagnostic.BLOB_COMMIT) { file.finishWrite(stream) }
        } catch (exception: Exception) {
            try {
                // failWrite discards the partial write, and its own failure is swallowed so the
                // original exception is the one rethrown.
                file.failWrite(stream)
            } catch (ignored: Exception) {
            }
            throw exception
        }
    }

    // Passes session failures and cancellations through; any other exception becomes a storage failure.
    private inline fun <T> runSessionOperation(diagnostic: SessionDiagnostic, block: () -> T): T {
        try {
            return block()
        } catch (failure: SessionStorageFailure) {
            throw failure
        } catch (cancelled: SessionOperationCancelled) {
            throw cancelled
        } catch (exception: Exception) {
            // Only the diagnostic survives; the original exception is not attached.
            throw SessionStorageFailure(diagnostic)
        }
    }

    private companion object {
        const val MAX_BLOB_BYTES = 4096
        /**
         * These three paths are the base file and the .bak and .new siblings that the other
         * methods check and permit.
         */
        fun artifacts(file: AtomicFile) = listOf(
            file.baseFile,
            File(file.baseFile.path + ".bak"),
            File(file.baseFile.path + ".new"),
        )
        fun InputStream.readBytesBounded(maximum: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(512)
            while (true) {
                val count = read(buffer)
                if (count == -1) break
                // The check runs before writing, so the output never grows past the maximum: with
                // 4000 bytes held, a 512-byte read gives 4512 and fails, while a total of exactly
                // 4096 passes.
                check(output.size() + count <= maximum)
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }
    }
}
