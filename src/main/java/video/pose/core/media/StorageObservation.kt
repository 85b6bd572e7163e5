package video.pose.core.media

/** A completed per-volume observation with a single observation instant. */
data class StorageObservation(
    val media: StorageVolumeObservation,
    val metadata: StorageVolumeObservation,
    val observedElapsedMs: Long,
)
