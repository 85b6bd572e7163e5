package video.pose.app.album.demos

import java.io.File

/** Deletes the [bytes] tree. */
internal class DemoCopiesRun(private val bytes: File) {
    /**
     * False means something under bytes remained; other files may already be gone.
     */
    suspend operator fun invoke(): Boolean = bytes.deleteRecursively()
}
