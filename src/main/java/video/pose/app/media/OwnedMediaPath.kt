/*
 * Resolves a slash-separated relative asset path under a media root by walking one component at a
 * time. It throws UnsafeMediaPathException on any symbolic link, or on a non-final component that
 * exists but is not a directory. The root must be a real directory, not a link. createRoot refuses
 * a linked root before creating it.
 */
package video.pose.app.media

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS

object OwnedMediaPath {
    fun resolve(root: File, relativePath: String): File {
        require(relativePath.isNotBlank() && !relativePath.startsWith("/") && !relativePath.contains('\\')) {
            "invalid asset path: $relativePath"
        }
        val parts = relativePath.split('/')
        // Empty, "." and ".." components are rejected, so paths such as "a//b" or "a/../b" fail
        // before any filesystem access.
        require(parts.all { it.isNotEmpty() && it != "." && it != ".." }) {
            "asset path escapes root: $relativePath"
        }
        requireRoot(root)
        var current = root
        parts.forEachIndexed { index, part ->
            current = File(current, part)
            val path = current.toPath()
            if (Files.isSymbolicLink(path)) {
                throw UnsafeMediaPathException("symbolic link in asset path: $relativePath")
            }
            // Components that do not exist yet pass, so the returned File may name a missing path.
            if (
                index < parts.lastIndex &&
                Files.exists(path, NOFOLLOW_LINKS) &&
                !Files.isDirectory(path, NOFOLLOW_LINKS)
            ) {
                throw UnsafeMediaPathException("non-directory component in asset path: $relativePath")
            }
        }
        return current
    }

    fun createRoot(root: File) {
        if (Files.isSymbolicLink(root.toPath())) {
            throw UnsafeMediaPathException("media root is a symbolic link: $root")
        }
        root.mkdirs()
    }

    @Throws(UnsafeMediaPathException::class)
    fun requireRoot(root: File) {
        val path = root.toPath()
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, NOFOLLOW_LINKS)) {
            throw UnsafeMediaPathException("media root is not an owned directory: $root")
        }
    }

    fun isSafeRoot(root: File): Boolean = try {
        requireRoot(root)
        true
    } catch (_: UnsafeMediaPathException) {
        false
    }
}
