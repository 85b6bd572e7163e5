package video.pose.core.media

/**
 * Snapshot of the selected encoder and primary-video shape, captured at open time.
 */
data class OpenedCapture(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val encoderName: String,
    val audioActive: Boolean,
    /** Version of the timing policy that stamped this capture's parts; zero by default. */
    val timingPolicyVersion: Int = 0,
)
