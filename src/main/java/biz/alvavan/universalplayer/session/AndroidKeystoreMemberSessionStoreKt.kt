/*
 * Builds the Android member-session store from an encrypted blob store and a private blob store,
 * both in separate no-backup directories, joined by CompatibleMemberSessionStore. Presence of
 * session data is judged by files whose names start with session.bin. A path that is a symlink or
 * not a directory throws KeyCreationFault.
 */
@file:JvmName("AndroidKeystoreMemberSessionStoreKt")

package biz.alvavan.universalplayer.session

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

internal fun androidMemberSessionStore(
    context: Context,
    installId: String,
    backendScope: String,
): MemberSessionStore {
    // Only the blob in the second directory is opened with private permissions.
    val directory = File(context.noBackupFilesDir, "member-auth")
    val nonExportableDirectory = File(context.noBackupFilesDir, "member-auth-private")
    val encrypted = EncryptedMemberSessionStore(
        blob = AndroidMemberSessionBlob(directory),
        keys = AndroidMemberSessionKeys(
            alias = "${context.packageName}.member-session.v1",
            assertNoSessionData = { assertNoMemberSessionData(directory) },
        ),
        installId = installId,
        backendScope = backendScope,
    )
    // The presence checks are lambdas, so they scan the disk only when
    // CompatibleMemberSessionStore calls them.
    return CompatibleMemberSessionStore(
        encrypted = encrypted,
        privateStore = PrivateMemberSessionStore(
            blob = AndroidMemberSessionBlob(nonExportableDirectory, privatePermissions = true),
            installId = installId,
            backendScope = backendScope,
        ),
        encryptedDataPresent = { memberSessionDataPresent(directory) },
        privateDataPresent = { memberSessionDataPresent(nonExportableDirectory) },
    )
}

/**
 * Throws instead of returning false, and any fault raised by the presence check propagates
 * unchanged.
 */
fun assertNoMemberSessionData(directory: File) {
    if (memberSessionDataPresent(directory)) {
        throw KeyCreationFault(KeyCreationCause.SESSION_DATA_PRESENT)
    }
}

fun memberSessionDataPresent(directory: File): Boolean {
    val path = directory.toPath()
    // With NOFOLLOW_LINKS, a dangling symlink still exists as a link and is rejected below rather
    // than read as absent.
    if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
        return false
    }
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    // An existing file or symlink raises the same fault as found data, never a false result.
    if (!attributes.isDirectory || attributes.isSymbolicLink) {
        throw KeyCreationFault(KeyCreationCause.SESSION_DATA_PRESENT)
    }
    // Only direct entries are scanned, and a name such as session.bin.tmp also counts. The use
    // block closes the stream on the early return.
    Files.newDirectoryStream(path).use { entries ->
        return entries.any { entry -> entry.fileName.toString().startsWith("session.bin") }
    }
}
