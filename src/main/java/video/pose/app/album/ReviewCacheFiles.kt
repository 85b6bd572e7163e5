/*
 * Stores review-cache files under a fixed "review-v1" directory of the root, one subdirectory per
 * 64-character hex cache id, and reads them back only by a strict three-part relative path.
 * Writing streams a caller's output into a new uniquely named file, counting bytes and hashing
 * with SHA-256 as it goes, and aborts once the caller's `current` predicate turns false. Reading
 * checks each path component without following symbolic links and confirms the root is still the
 * same directory before opening. `present` compares size only, while `verified` also rehashes the
 * content.
 */
package video.pose.app.album

import video.pose.core.util.toHex
import java.io.File
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

class ReviewCacheFiles(private val root: File) {
    data class Written(val relativePath: String, val size: Long, val sha256: String)

    private val base: File get() = File(root, "review-v1")
    /**
     * Creates root, then "review-v1", then the cache directory, rejecting each one if it turns out
     * to be a symbolic link; a cache id that is not exactly 64 lowercase hex characters throws
     * IllegalArgumentException.
     */
    private fun directory(cacheId: String): File {
        require(cacheId.matches(Regex("[0-9a-f]{64}")))
        root.mkdirs()
        require(!Files.isSymbolicLink(root.toPath()))
        base.mkdirs()
        require(!Files.isSymbolicLink(base.toPath()))
        return File(base, cacheId).also { it.mkdirs(); require(!Files.isSymbolicLink(it.toPath())) }
    }

    /**
     * Rejects ".." segments before normalizing, then resolves links only in the parent path.
     */
    private fun realRoot(): Path {
        val spelled = root.toPath().toAbsolutePath()
        require(spelled.none { it.toString() == ".." }) { "review_cache_outside_root" }
        val normalized = spelled.normalize()
        val before = realRootDirectory(normalized)
        // Only links above the root are resolved; the root itself must stay the same directory.
        val real = normalized.parent?.toRealPath()?.resolve(normalized.fileName) ?: normalized
        val after = realRootDirectory(real)
        val beforeId = before.fileKey()?.toString()
        val afterId = after.fileKey()?.toString()
        // Both reads must report the same file key; when neither has one, matching creation times
        // stand in as the identity check.
        require(beforeId == afterId && (beforeId != null || before.creationTime() == after.creationTime())) {
            "review_cache_changed"
        }
        return real
    }

    private fun realRootDirectory(path: Path): java.nio.file.attribute.BasicFileAttributes {
        val attributes = Files.readAttributes(path, java.nio.file.attribute.BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(!attributes.isSymbolicLink && attributes.isDirectory) { "review_cache_link" }
        return attributes
    }

    /**
     * Accepts only the "review-v1/<cacheId>/<36 chars>-<fileId>" shape that `write` returns, then
     * checks each component without following links: directories for the first two, a regular file
     * for the last.
     */
    private fun exact(relative: String): File {
        val parts = relative.split("/")
        require(parts.size == 3 && parts[0] == "review-v1" &&
            parts[1].matches(Regex("[0-9a-f]{64}")) &&
            parts[2].matches(Regex("[0-9a-f-]{36}-[0-9a-f]{64}")))
        val real = realRoot()
        var lexical = real
        for (index in parts.indices) {
            lexical = lexical.resolve(parts[index])
            val stat = Files.readAttributes(lexical, java.nio.file.attribute.BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS)
            require(!stat.isSymbolicLink && if (index < parts.lastIndex) stat.isDirectory else stat.isRegularFile) {
                "review_cache_link"
            }
        }
        // The real path must equal the lexical one, so no link anywhere along the chain changed
        // where it points.
        require(lexical != real && lexical.startsWith(real) && lexical.toRealPath() == lexical) {
            "review_cache_outside_root"
        }
        return lexical.toFile()
    }

    fun open(relative: String): FileChannel =
        FileChannel.open(exact(relative).toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)

    /**
     * Creates root first, because `File.usableSpace` reports 0 for a path that does not exist.
     */
    fun usableBytes(): Long { root.mkdirs(); return root.usableSpace }

    /**
     * `current` is checked on entry, before every chunk, after the writer returns and after the
     * fsyncs. The first false result throws "review_stale".
     */
    fun write(cacheId: String, fileId: String, current: () -> Boolean, writer: (OutputStream) -> Unit): Written {
        require(fileId.matches(Regex("[0-9a-f]{64}")) && current())
        val directory = directory(cacheId)
        // The random prefix plus CREATE_NEW means two writes of the same fileId never overwrite
        // each other.
        val file = File(directory, "${UUID.randomUUID()}-$fileId")
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        FileChannel.open(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS).use { channel ->
            val output = object : OutputStream() {
                override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
                override fun write(bytes: ByteArray, offset: Int, length: Int) {
                    require(current()) { "review_stale" }
                    // Write in bounded chunks, checking for staleness before each one.
                    var local = offset
                    while (local < offset + length) {
                        require(current()) { "review_stale" }
                        // A 150000-byte write goes out as chunks of 65536, 65536 and 18928 bytes.
                        val count = minOf(65_536, offset + length - local)
                        val buffer = java.nio.ByteBuffer.wrap(bytes, local, count)
                        while (buffer.hasRemaining()) channel.write(buffer)
                        digest.update(bytes, local, count)
                        // Throws ArithmeticException rather than letting the running byte count
                        // wrap.
                        written = Math.addExact(written, count.toLong())
                        local += count
                    }
                }
            }
            writer(output)
            require(current()) { "review_stale" }
            channel.force(true)
        }
        // Syncs the parent directory so the new file's entry survives a crash, not just its
        // contents.
        FileChannel.open(file.parentFile!!.toPath(), StandardOpenOption.READ).use { it.force(true) }
        require(current()) { "review_stale" }
        // The relative path is "review-v1/<cacheId>/<uuid>-<fileId>" with forward slashes, which
        // `exact` accepts.
        return Written(file.relativeTo(root).invariantSeparatorsPath, written, digest.digest().toHex())
    }

    fun present(relative: String, size: Long): Boolean =
        try {
            // Any failure, such as a malformed path, a link or a missing file, counts as absent.
            open(relative).use { it.size() == size }
        } catch (e: Exception) {
            false
        }

    /**
     * Size is compared before any hashing. The file is then read in 64 KiB blocks, with `current`
     * checked before each read, and the hex digest must equal `sha256` character for character.
     */
    fun verified(relative: String, size: Long, sha256: String, current: () -> Boolean): Boolean =
        try {
            open(relative).use { channel ->
                if (channel.size() != size) return@use false
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = java.nio.ByteBuffer.allocate(65_536)
                while (true) {
                    if (!current()) return@use false
                    buffer.clear()
                    val read = channel.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer.array(), 0, read)
                }
                current() && digest.digest().toHex() == sha256
            }
        } catch (e: Exception) {
            false
        }
}
