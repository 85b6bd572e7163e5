package video.pose.app.album

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import video.pose.core.util.toHex

/**
 * The copy directory's layout and durability primitives.
 *
 * Every byte lands in a sibling temp and a rename publishes it. A retired copy is moved aside as a
 * `.gone-` directory, which [delete] or [sweep] removes.
 */
class AlbumCopyFiles(
    private val root: File,
    /** Opens the stream [output] hands out; a plain [FileOutputStream] by default. */
    private val open: (File) -> FileOutputStream = { FileOutputStream(it) },
) {
    /** A directory is named for a hash of its keys rather than for them. */
    private fun name(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("\u0000").toByteArray())
            .toHex()
            .take(32)

    fun identity(owner: String): File = File(root, name(owner))

    // Keys are joined with NUL before hashing, so ("a","bc") and ("ab","c") get different
    // directories.
    fun copy(key: CopyKey): File = File(identity(key.owner), name(key.sessionId, key.runId, key.cameraId))

    fun parts(key: CopyKey, ordinal: Int): File = File(copy(key), "parts-$ordinal")

    /** `$trackId-init.mp4` or `$trackId-$seq.m4s`. */
    fun part(key: CopyKey, ordinal: Int, trackId: Int, seq: Long?): File =
        File(parts(key, ordinal), if (seq == null) "$trackId-init.mp4" else "$trackId-$seq.m4s")

    fun segment(key: CopyKey, ordinal: Int): File = File(copy(key), "segment-$ordinal.mp4")

    fun thumbnail(key: CopyKey): File = File(copy(key), "picture.jpg")

    /** Bytes held by every file the copy directory contains. */
    fun size(key: CopyKey): Long =
        copy(key).walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /**
     * One file lands by its final name or not at all.
     *
     * @throws RenameFailed when the temp cannot be renamed to [target]; the temp is deleted first.
     */
    @Throws(IOException::class)
    fun commit(target: File, bytes: ByteArray) {
        val dir = checkNotNull(target.parentFile)
        dir.mkdirs()
        // The temp sits beside the target, so the rename stays within one directory.
        val temp = File(dir, "${target.name}.tmp")
        try {
            output(temp).use { stream ->
                stream.write(bytes)
                // Forces the bytes to disk before the rename publishes them, so a crash cannot
                // leave a short file under the final name.
                stream.fd.sync()
            }
        } catch (exception: IOException) {
            temp.delete()
            throw exception
        }
        // renameTo reports failure by returning false, not by throwing.
        if (!temp.renameTo(target)) {
            temp.delete()
            throw RenameFailed()
        }
    }

    /** Opens the stream [commit] writes its temp through. */
    fun output(file: File): FileOutputStream = open(file)

    /**
     * Moves the copy directory aside as a `.gone-` directory and returns it. When the rename fails the
     * directory is deleted in place and `null` is returned; `null` too when there is no copy.
     */
    fun retire(key: CopyKey): File? {
        val directory = copy(key)
        if (!directory.exists()) {
            return null
        }
        // The random suffix keeps repeated retirements from colliding, and sweep finds them by the
        // prefix.
        val gone = File(identity(key.owner), ".gone-${UUID.randomUUID()}")
        return if (directory.renameTo(gone)) {
            gone
        } else {
            // Without a `.gone-` name nothing would find this directory later, so it is deleted
            // now.
            directory.deleteRecursively()
            null
        }
    }

    /** Purge physically; a `null` witness has nothing to purge. */
    fun delete(retired: File?) {
        retired?.deleteRecursively()
    }

    /** A copy is gone exactly when its directory is. */
    fun remove(key: CopyKey): Boolean {
        delete(retire(key))
        // The answer is read from disk, so a partly failed delete reads as not removed.
        return !copy(key).exists()
    }

    /** Deletes every `.gone-` directory left under [owner]'s identity. */
    fun sweep(owner: String) {
        // listFiles yields null when the identity directory does not exist.
        identity(owner).listFiles { file -> file.name.startsWith(GONE) }?.forEach(File::deleteRecursively)
    }

    /** Leaves the disk untouched. */
    fun purgeOthers(owner: String) {
    }

    /** Free space on the disk every copy shares. */
    fun usableBytes(): Long {
        // usableSpace reads zero for a path that does not exist.
        root.mkdirs()
        return root.usableSpace
    }

    class RenameFailed : IOException("copy_commit")

    private companion object {
        const val GONE = ".gone-"
    }
}
