/*
 * uriFor builds a URI from a file's name alone, and openFile and query both resolve that URI back
 * through fileOf. The provider never writes: insert, delete and update do nothing and report no
 * change.
 */
package video.pose.app.backup

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves exported backup archives from [BackupFiles.shareRoot] read-only to the app chosen in
 * the share sheet, under content://<package>.backup/<file name>.
 */
class BackupShareProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun fileOf(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw FileNotFoundException("no file")
        val root = BackupFiles(File(requireNotNull(context).noBackupFilesDir, "backup")).shareRoot
        val file = File(root, name)
        // The file must be exactly one level under the root and an existing regular file; a
        // directory or a missing name throws FileNotFoundException with the name.
        if (uri.pathSegments.size != 1 || file.parentFile != root || !file.isFile) throw FileNotFoundException(name)
        return file
    }

    /**
     * The requested mode is ignored, so the file is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = "application/zip"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        // A null projection yields display name and size; any other requested column is filled
        // with null, so [SIZE, "_data"] gives [length, null].
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        fun uriFor(authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority).appendPath(file.name).build()
    }
}
