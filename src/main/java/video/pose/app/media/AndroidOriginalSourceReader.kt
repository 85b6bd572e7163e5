/*
 * Loads an asset under root fully into memory, but only if it is a regular, non-symlink file of
 * exactly expectedBytes. read resolves the relative path through OwnedMediaPath and checks
 * attributes without following links. A size mismatch becomes WrongSize and a missing file becomes
 * Missing. readSource then fills a buffer of the expected length and checks the length again while
 * reading, because the file may change after the size check.
 */
package video.pose.app.media

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import video.pose.core.cloud.OriginalSource
import video.pose.core.cloud.OriginalSourceReader

/** Read-only resolver for owned source assets. */
class AndroidOriginalSourceReader(private val root: File) : OriginalSourceReader {
    override fun read(relativePath: String, expectedBytes: Int): OriginalSource {
        // Zero or negative sizes throw IllegalArgumentException before any I/O.
        require(expectedBytes > 0) { "expectedBytes must be positive" }
        val path = OwnedMediaPath.resolve(root.absoluteFile, relativePath).toPath()
        return try {
            val attributes = Files.readAttributes(
                path,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            if (attributes.isSymbolicLink) {
                throw UnsafeMediaPathException("symbolic link in asset path: $relativePath")
            }
            if (!attributes.isRegularFile) {
                throw IOException("source is not a regular file: $relativePath")
            }
            // Example: if 1024 bytes are expected and the file holds 1000, the result is WrongSize
            // and the file is never opened.
            if (attributes.size() != expectedBytes.toLong()) {
                return OriginalSource.WrongSize
            }
            Files.newByteChannel(
                path,
                setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
            ).use { channel -> readSource(channel, expectedBytes) }
        } catch (e: NoSuchFileException) {
            OriginalSource.Missing
        }
        // Permission failures and unexpected symbolic links are not reported as outcomes; they
        // propagate to the caller.
    }

    private fun readSource(channel: SeekableByteChannel, expectedBytes: Int): OriginalSource {
        val output = ByteArray(expectedBytes)
        val out = ByteBuffer.wrap(output)
        while (out.hasRemaining()) {
            val read = channel.read(out)
            // A file that shrank after the size check hits end-of-stream before the buffer fills.
            if (read < 0) return OriginalSource.WrongSize
        }
        // The file may have grown after its size was checked; any byte beyond the expected
        // length makes it a wrong-size source.
        if (channel.read(ByteBuffer.allocate(1)) > 0) return OriginalSource.WrongSize
        return OriginalSource.Bytes(output)
    }
}
