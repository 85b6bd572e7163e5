package video.pose.core.sync

/** An in-flight transfer the scheduler may preempt. */
data class ActiveTransfer(
    val assetId: String,
    val cameraId: String,
    val startedAt: Millis,
)
