package video.pose.app.backup

import java.io.File

/** One stored demo video asset or rendition. */
class BackupDemoCopyFile(
    val ordinal: Int,
    val durationMs: Long,
    val file: File,
    val startTicks: Long? = null,
    val timescale: Long? = null,
    val durationUs: Long? = null,
    val fromUs: Long? = null,
    val toUs: Long? = null
)
