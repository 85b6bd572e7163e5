package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.min

class RunVoiceoversSync(private val readGeneration: () -> Long) {

    /** Reads chunk [idx] of [file], or null if its length is no longer [total] or reading fails. */
    private fun readPart(file: File, idx: Int, total: Long, chunkBytes: Int = CHUNK_BYTES): ByteArray? = runCatching {
        // A changed length means the file was altered after total was taken, so no part is served.
        if (file.length() != total) null else RandomAccessFile(file, "r").use { raf ->
            val start = idx.toLong() * chunkBytes
            // The last part is shorter: with total 300000, part 1 starts at 262144 and holds 37856
            // bytes.
            ByteArray(min(chunkBytes.toLong(), total - start).toInt()).also {
                raf.seek(start); raf.readFully(it)
            }
        }
    }.getOrNull()

    internal data class Fence(val principal: SpeechPrincipal, val generation: Long, val readGeneration: Long)

    /**
     * A file moved from [from] to [to]. [restore] and [discard] act on [to] only while it still
     * carries [identity], and both run under [fileMoves].
     */
    private class FileMove(val from: File, val to: File, val identity: Any) {
        fun restore() {
            synchronized(fileMoves) {
                runCatching {
                    // Skips the move when the entry at to was replaced or removed. A failing move,
                    // such as when from exists again, is swallowed.
                    if (fileIdentity(to) != identity) return
                    Files.move(to.toPath(), from.toPath())
                }
            }
        }

        fun discard() {
            synchronized(fileMoves) {
                if (fileIdentity(to) != identity) return
                to.delete()
            }
        }
    }

    enum class Pass { UNREACHABLE, DONE, MORE }

    private class ScopeChanged : RuntimeException()

    companion object {
        private const val CHUNK_BYTES = 256 * 1024

        /** Lock serializing the identity check and the move/delete of a [FileMove]. */
        private val fileMoves = Any()

        /** Filesystem identity of `file`, if it currently exists as a regular file; otherwise
         *  null. Does not follow symlinks -- an entry that is a symlink is treated as not there. */
        private fun fileIdentity(file: File): Any? = runCatching {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                .takeIf { it.isRegularFile }?.fileKey()
        }.getOrNull()

        /**
         * Ceiling division: 614400 bytes give 3 parts of up to 262144 bytes, and 0 bytes give 0
         * parts.
         */
        fun parts(bytes: Long): Int = ((bytes + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()
    }
}
