/*
 * Reads an asset's bytes under a media root without following symbolic links. It returns null when
 * the root or file is absent or the target is not a regular file. Path validation comes from
 * OwnedMediaPath.resolve, and the final attribute read checks the resolved file itself for a link.
 */
package video.pose.app.media

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption.READ
import java.nio.file.attribute.BasicFileAttributes

object OwnedMediaFile {
    fun readAll(root: File, relativePath: String): ByteArray? {
        val normalizedRoot = root.absoluteFile
        val normalizedRootExists = normalizedRoot.toPath().let {
            // A dangling symlink root counts as existing here, so resolve's root check throws for
            // it instead of this method returning null.
            Files.isSymbolicLink(it) || !Files.notExists(it, NOFOLLOW_LINKS)
        }
        if (!normalizedRootExists) return null
        val file = OwnedMediaPath.resolve(normalizedRoot, relativePath)
        val path = file.toPath()
        return try {
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
            if (attributes.isSymbolicLink) {
                throw UnsafeMediaPathException(
                    "symbolic link in asset path: $relativePath",
                )
            }
            if (!attributes.isRegularFile) return null
            Files.newInputStream(path, READ, NOFOLLOW_LINKS).use { it.readBytes() }
        } catch (_: NoSuchFileException) {
            null
        }
    }
}
