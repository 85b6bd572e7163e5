package video.pose.app.camera

/** A local camera-setting value and its revision. */
data class CameraPreferenceIntent(
    val allow: Boolean,
    val revision: Long,
)
