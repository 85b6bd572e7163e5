package video.pose.app.album.demos

import java.io.File

/** Deletes one demo's [dir] with everything in it. */
internal class DemoCopiesEvict(private val dir: File) {
    /**
     * A missing dir also gives true; false means some file remained.
     */
    suspend operator fun invoke(): Boolean = dir.deleteRecursively()
}
