/*
 * Identifies an audio capture; as a data class, equality needs all six fields to match.
 */
package video.pose.core.media

data class AudioCaptureId(
    val cameraId: String,
    val streamId: String,
    val executionId: Long,
    val bootId: String,
    val physicalEpoch: String,
    val codecEpoch: String,
)
