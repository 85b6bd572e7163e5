package video.pose.app.ui

import video.pose.app.rider.RiderControl

/** The camera's current context for the remote preview. */
suspend fun previewRemoteCamera(
    rider: RiderControl,
    camera: String,
): Pair<String, Long>? = rider.previewContext(camera)
