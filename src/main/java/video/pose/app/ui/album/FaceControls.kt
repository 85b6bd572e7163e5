package video.pose.app.ui.album

// Command surface for one mounted face pane: plain state and callbacks only.
class FaceControls(
    val canSwitch: Boolean,
    val zoom: Float,
    val onSwitch: () -> Unit,
    val onScale: (Float) -> Unit,
    val onReset: () -> Unit,
)
