package video.pose.app.backup

import java.io.File
import java.io.IOException
import java.io.InputStream

/** A lease on an annotation's original audio [file] under [root], with its declared size and digest. */
internal class AnnotationOriginalLease(
    private val root: File,
    private val file: File,
    private val stem: String,
    override val bytes: Long,
    override val sha256: String,
) : BackupContentLease {
    override suspend fun open(): InputStream {
        val path = file.canonicalFile.toPath()
        if (!path.startsWith(root.canonicalFile.toPath()) || !file.name.startsWith(File(stem).name)) throw IOException("annotation path")
        return file.inputStream()
    }
}
