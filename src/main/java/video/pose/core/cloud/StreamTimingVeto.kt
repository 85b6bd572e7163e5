/*
 * Holds one timing veto: which stream, which camera, and why.
 */
package video.pose.core.cloud

data class StreamTimingVeto(
    val streamId: String,
    val cameraId: String,
    val reason: String,
)
