package video.pose.app.album.demos

import java.io.File

/** Deletes the [bytes] tree. */
internal class DemoCopiesFailedCleanup(private val bytes: File) {
    /**
     * An absent tree gives true; false means some file could not be deleted.
     */
    suspend operator fun invoke(): Boolean = bytes.deleteRecursively()
}
