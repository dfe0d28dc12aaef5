/*
 * Stand-in for androidx.core's FileProvider (androidx.core:core), which no registry here serves.
 * Only what the app calls: getUriForFile and read-only access. The roots come from the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data (cache-path and files-path elements), and a file
 * is shared as content://<authority>/<root name>/<path under the root>.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private var roots: Map<String, File> = emptyMap()

    override fun onCreate(): Boolean = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        // Unlike androidx FileProvider, no check here that the provider is unexported and grants
        // URI permissions, so a misdeclared provider raises no SecurityException.
        super.attachInfo(context, info)
        roots = roots(context, info)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only read mode is accepted here (others throw IllegalArgumentException), unlike androidx
        // FileProvider, which also opens files for writing.
        require(mode == "r")
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase())
            ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    /**
     * Throws here, whereas androidx FileProvider deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    private fun fileFor(uri: Uri): File {
        val root = roots[uri.pathSegments.firstOrNull()] ?: throw IllegalArgumentException("Unknown root")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.path + "/")) { "Outside its root" }
        return file
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val path = file.canonicalPath
            val (name, root) = roots(context, info).entries.firstOrNull { path.startsWith(it.value.path + "/") }
                ?: throw IllegalArgumentException("No configured root holds $file")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.removePrefix(root.path + "/"), "/")).build()
        }

        private fun roots(context: Context, info: ProviderInfo): Map<String, File> {
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name == "paths") continue
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> throw IllegalArgumentException("Unsupported ${parser.name}")
                }
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }
    }
}
