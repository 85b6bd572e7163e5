package video.pose.app.media.uplink

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import video.pose.app.media.OwnedMediaPath
import video.pose.app.media.UnsafeMediaPathException
import video.pose.core.media.AssetKind

/**
 * One object in a stream sync: the object key, the local owned-media file, and the immutable
 * capture metadata of the source asset.
 */
data class CosSyncItem(
    val key: String,
    val file: File,
    val kind: AssetKind,
    val trackId: Int,
    val partSequence: Long?,
    val sizeBytes: Long,
    val sha256Hex: String,
    /** Owned-root-relative path of the source file. */
    val relativePath: String,
    /** Owned media root the relative path is resolved against, for post-upload re-pinning. */
    val mediaRoot: File,
) {
    /**
     * Re-establish this item's pin after upload: re-resolve the relative path from scratch,
     * reject symlink and non-regular-file targets, and confirm the file is still present.
     * Returns the slug of whatever broke, or null when the source still resolves to the synced file.
     */
    fun pathDefect(): String? {
        // Resolution runs before the attribute read, so a rejected relative path wins over any
        // file-level defect.
        try {
            // The relative path must still resolve to the same file.
            val resolved = OwnedMediaPath.resolve(mediaRoot, relativePath)
            // File equality compares paths, so resolving to any other path is a path defect.
            if (resolved != file) return "source_path"
            // NOFOLLOW_LINKS makes a symlink at the file report as a link instead of as its
            // target.
            val attrs = Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            return when {
                attrs.isSymbolicLink -> "source_unsafe_path"
                // Directories and other non-regular entries count as missing.
                !attrs.isRegularFile -> "source_missing"
                else -> null
            }
        } catch (e: NoSuchFileException) {
            // The file vanished between resolution and the attribute read.
            return "source_missing"
        } catch (e: UnsafeMediaPathException) {
            return "source_unsafe_path"
        } catch (e: IllegalArgumentException) {
            // Relative path rejected outright: report it as a source path defect.
            return "source_path"
        }
    }
}
