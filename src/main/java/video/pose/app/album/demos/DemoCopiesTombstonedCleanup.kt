package video.pose.app.album.demos

import java.io.File

/** Deletes the [bytes] tree. */
internal class DemoCopiesTombstonedCleanup(private val bytes: File) {
    /**
     * Deletion continues past failures; false only reports that something remains.
     */
    suspend operator fun invoke(): Boolean = bytes.deleteRecursively()
}
