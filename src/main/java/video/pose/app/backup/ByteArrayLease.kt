/*
 * Serves an in-memory byte array as backup content; its size and hash are computed once, and each
 * open starts a fresh stream.
 */
package video.pose.app.backup

import java.io.ByteArrayInputStream
import java.io.InputStream

internal class ByteArrayLease(
    private val data: ByteArray,
) : BackupContentLease {
    override val bytes: Long = data.size.toLong()
    override val sha256: String = BackupContentJson.sha256(data)

    override suspend fun open(): InputStream = ByteArrayInputStream(data)
}
