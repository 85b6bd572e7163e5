package video.pose.core.camera

import video.pose.core.control.ControlSession

private suspend fun CameraCore.sendStartStatus(cs: ControlSession) {
    // Send the current status to the control session.
    sendStatus(cs)
}
