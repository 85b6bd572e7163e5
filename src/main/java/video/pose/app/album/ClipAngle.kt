package video.pose.app.album

import java.io.File

/**
 * One angle's cell in the grid. [copy] is the angle's copy state; [thumbnail]/[durationMs] are the local
 * assets, null until they exist on this device.
 *
 * [partial] marks an angle whose upload was finalized incomplete. [serverDurationMs] is the duration
 * reported by the server, if known.
 */
data class ClipAngle(
    val cameraId: String,
    val cameraName: String,
    val copy: Copy,
    val thumbnail: File?,
    val durationMs: Long?,
    val partial: Boolean = false,
    val serverDurationMs: Long? = null,
)
