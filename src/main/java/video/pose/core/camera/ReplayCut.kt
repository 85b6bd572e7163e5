package video.pose.core.camera

/** The file a cut produced, and the window it actually covers. */
data class ReplayCut(
    val path: String,
    val byteSize: Long,
    val startLocal: Long,
    val endLocal: Long,
)
