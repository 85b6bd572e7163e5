package video.pose.app.backup

import java.io.FileNotFoundException
import java.io.InputStream

/** Source of a backup to import: a fresh stream + its suggested file name. */
interface BackupImportSourcePort {
    /**
     * May be null when the source offers no file name.
     */
    val suggestedName: String?

    @Throws(FileNotFoundException::class)
    fun open(): InputStream?
}
