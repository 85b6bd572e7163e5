package video.pose.app.ui

import video.pose.app.camera.CaptureController
import video.pose.core.protocol.CameraSettingsPayload

/**
 * What the viewfinder card needs to draw itself.
 */
class ViewfinderUi(
    val state: CaptureController.ViewfinderState,
    val live: Boolean,
    val apply: (CameraSettingsPayload) -> Unit,
)
