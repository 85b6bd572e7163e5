package video.pose.core.media

/**
 * One measured filesystem volume.
 */
data class StorageVolumeObservation(
    val availableBytes: Long,
    val freeBytes: Long,
    val totalBytes: Long,
    val allocationBlockBytes: Long,
    val volumeId: String?,
    val systemLow: Boolean,
)
