package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Identity of one capture output: its source, camera, stream, execution and boot. */
@Serializable
data class CaptureOutputSource(
    val source: String,
    val cameraId: String,
    val streamId: String,
    val executionId: Long,
    val bootId: String,
)
