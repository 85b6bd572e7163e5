/*
 * Records the file's size, modification time and absolute path when the lease is built, and each
 * open compares the live file against that record before streaming it.
 */
package video.pose.app.backup

import java.io.File
import java.io.IOException
import java.io.InputStream

// File-backed lease: reopening checks that the file did not change since the
// capture.
class FileLease(
    private val file: File,
    private val knownSha256: String?,
) : BackupContentLease {
    override val bytes: Long = file.length()
    override val sha256: String? = knownSha256
    /**
     * Captured once, so a rewrite that keeps the same size but changes the timestamp still makes
     * open fail.
     */
    private val lastModifiedMs = file.lastModified()
    private val absolutePath = file.absolutePath

    override suspend fun open(): InputStream {
        // A missing path or a directory fails here.
        if (!file.isFile) throw IOException("lease file is gone")
        if (file.length() != bytes ||
            file.lastModified() != lastModifiedMs ||
            file.absolutePath != absolutePath
        ) {
            throw IOException("lease file changed since the capture")
        }
        return file.inputStream()
    }
}
