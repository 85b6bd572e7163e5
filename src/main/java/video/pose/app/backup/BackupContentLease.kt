/*
 * Describes a byte source by length and optional digest, opened as a suspending stream.
 */
package video.pose.app.backup

import java.io.IOException
import java.io.InputStream

/** Opaque byte source. */
interface BackupContentLease {
    val bytes: Long
    val sha256: String?
    @Throws(IOException::class)
    suspend fun open(): InputStream
    fun close() {}
}
