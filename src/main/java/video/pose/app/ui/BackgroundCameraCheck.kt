package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.camera.BackgroundAvailability

/**
 * Turns the background camera on again when it is enabled but inactive only for lack of the
 * camera permission or of notifications.
 */
internal suspend fun backgroundCameraCheck(graph: AppGraph) {
    val view = graph.view.value
    val bg = view.background
    val heldByUs =
        bg.enabled && bg.status == BackgroundAvailability.Status.INACTIVE &&
            (
                bg.inactive == BackgroundAvailability.Inactive.CAMERA_PERMISSION ||
                    bg.inactive == BackgroundAvailability.Inactive.NOTIFICATIONS
            )
    // Any other inactive reason, or a disabled setting, leaves the camera untouched.
    if (heldByUs) {
        graph.setBackgroundCamera(true)
    }
}
