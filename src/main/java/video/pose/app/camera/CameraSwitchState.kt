package video.pose.app.camera

/**
 * One coherent camera-settings snapshot.
 */
data class CameraSwitchState(
    val allow: Boolean,
    val allowSeq: Long,
    val control: Boolean,
    val controlSeq: Long,
)
