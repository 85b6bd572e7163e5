/*
 * Decides whether a recording scratch directory is in a usable state before work goes on in it.
 * The directory may hold only the numbered input clips, at most one encoded.mp4 and a few numbered
 * encoded.mp4 temporaries, and free space must be at least the floor. A single pass lists the
 * directory without following links and sorts each entry into one of these kinds. Any unexpected,
 * oversized or failing entry stops the pass with false, and so does any thrown exception.
 */
package video.pose.app.album.recording

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

internal object RecordingOutputScratch {
    const val MAX_INPUTS = 32
    const val MAX_EXPORT_TEMPORARIES = 2
    /**
     * The suffix must be a decimal with no leading zero and at most 19 digits, so
     * encoded.mp4.7.tmp matches while encoded.mp4.07.tmp and encoded.mp4.0.tmp do not.
     */
    private val temporary = Regex("encoded\\.mp4\\.([1-9][0-9]{0,18})\\.tmp")

    fun allowed(
        directory: File,
        inputCount: Int,
        freeBytes: Long,
        floorBytes: Long,
    ): Boolean {
        // These checks need no filesystem access and run first; a negative floor, or free space
        // below the floor, rejects at once.
        if (
            inputCount !in 1..MAX_INPUTS ||
            floorBytes < 0 ||
            freeBytes < floorBytes
        ) {
            return false
        }
        return try {
            val root = directory.toPath()
            // With NOFOLLOW_LINKS a symbolic link to a directory does not count as a directory, so
            // a linked root is rejected.
            if (
                !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) ||
                Files.isSymbolicLink(root)
            ) {
                return false
            }
            // For inputCount 3 this holds input-0.mp4, input-1.mp4 and input-2.mp4; each name is
            // removed when seen, so any name left over marks a missing input.
            val expected = (0 until inputCount)
                .mapTo(HashSet()) { "input-$it.mp4" }
            var entries = 0
            var sourceBytes = 0L
            var derivedBytes = 0L
            var temporaryFiles = 0
            var encodedFiles = 0
            Files.newDirectoryStream(root).use { children ->
                for (child in children) {
                    // The cap allows the inputs plus one encoded file plus the temporaries, so 3
                    // inputs allow 6 entries, and listing stops early once a directory holds more.
                    entries += 1
                    if (
                        entries >
                        inputCount + 1 + MAX_EXPORT_TEMPORARIES
                    ) {
                        return false
                    }
                    // Attributes are read without following links, so a linked child reports as
                    // not a regular file and is rejected.
                    val attributes =
                        Files.readAttributes(
                            child,
                            BasicFileAttributes::class.java,
                            LinkOption.NOFOLLOW_LINKS,
                        )
                    if (
                        !attributes.isRegularFile ||
                        attributes.isSymbolicLink
                    ) {
                        return false
                    }
                    val name = child.fileName.toString()
                    when {
                        expected.remove(name) -> {
                            // An empty input clip is rejected, while encoded.mp4 and temporaries
                            // may be empty.
                            if (attributes.size() <= 0L) {
                                return false
                            }
                            // addExact throws ArithmeticException on overflow, and the outer catch
                            // turns that into false.
                            sourceBytes =
                                Math.addExact(
                                    sourceBytes,
                                    attributes.size(),
                                )
                        }
                        name == "encoded.mp4" -> {
                            encodedFiles += 1
                            if (encodedFiles > 1) {
                                return false
                            }
                            derivedBytes =
                                Math.addExact(
                                    derivedBytes,
                                    attributes.size(),
                                )
                        }
                        else -> {
                            val match = temporary.matchEntire(name)
                            // A 19-digit suffix above Long.MAX_VALUE fails toLongOrNull and is
                            // rejected as invalid.
                            val valid =
                                match?.groupValues?.get(1)?.toLongOrNull()
                                    ?.let { it > 0L } == true
                            if (!valid) {
                                return false
                            }
                            temporaryFiles += 1
                            if (
                                temporaryFiles >
                                MAX_EXPORT_TEMPORARIES
                            ) {
                                return false
                            }
                            derivedBytes =
                                Math.addExact(
                                    derivedBytes,
                                    attributes.size(),
                                )
                        }
                    }
                    // Each of the source and derived totals is capped at 900 MiB.
                    if (
                        sourceBytes > 943_718_400L ||
                        derivedBytes > 943_718_400L
                    ) {
                        return false
                    }
                }
            }
            // Succeeds only when every expected input was found; the encoded file and temporaries
            // are optional.
            expected.isEmpty()
        } catch (_: Exception) {
            false
        }
    }
}
