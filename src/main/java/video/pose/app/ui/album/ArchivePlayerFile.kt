package video.pose.app.ui.album

import java.io.File

/** One concrete player item. */
data class ArchivePlayerFile(
    val file: File,
    val durationMs: Long,
)
